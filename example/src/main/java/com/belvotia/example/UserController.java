/*
 * Serves user endpoints under /users; every handler builds its result in memory and wraps it with
 * R.ok.
 */
package com.belvotia.example;

import io.swagger.v3.oas.annotations.tags.Tag;
import org.springframework.web.bind.annotation.*;

import java.util.List;

@RestController
@RequestMapping("/users")
@Tag(name = "UserController")
public class UserController {

    @GetMapping("/{id}")
    public R<User> getUser(@PathVariable Long id, @RequestHeader("X-Tenant-Id") String tenantId) {
        // Id 7 with header acme yields name user-7@acme; a missing header fails the request.
        return R.ok(new User(id, "user-" + id + "@" + tenantId));
    }

    // Two handlers named findUsers: springdoc names the second operation findUsers_1.
    @GetMapping
    public R<List<User>> findUsers(@RequestParam(required = false) String name) {
        // Name is null when the parameter is omitted.
        return R.ok(List.of(new User(1L, name)));
    }

    @GetMapping("/search")
    public R<List<User>> findUsers(@RequestParam String name, @RequestParam int limit) {
        return R.ok(List.of(new User(1L, name)));
    }

    @DeleteMapping("/{id}")
    public R<Void> deleteUser(@PathVariable Long id) {
        // Data stays null and code keeps its default 0.
        return R.ok(null);
    }
}
