/*
 * Immutable pair of a user id and name, returned by the controller.
 */
package com.belvotia.example;

public record User(Long id, String name) {
}
