/*
 * Example controller the tests drive. It covers a plain route, a numeric path variable shared by
 * GET and DELETE, converted query parameters, JSON and raw request bodies, an optional body, and
 * HttpEntity results carrying extra headers or a file download.
 */
package com.velvirel.example;

import com.velvirel.common.annotation.Controller;
import com.velvirel.common.annotation.PathVariable;
import com.velvirel.common.annotation.RequestBody;
import com.velvirel.common.annotation.RequestMapping;
import com.velvirel.common.annotation.RequestParam;
import com.velvirel.common.http.HttpMethod;
import com.velvirel.web.http.HttpEntity;

import io.netty.handler.codec.http.DefaultHttpHeaders;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@Controller
public class ExampleController {

    /**
     * Public fields and an implicit no-argument constructor; the tests show it written as
     * {"name":…,"age":…}.
     */
    public static class User {
        public String name;
        public int age;
    }

    @RequestMapping("/hello")
    public String hello() {
        return "hello";
    }

    /**
     * The \\d+ group feeds id, so /users/42 gives user42 aged 42, while /users/abc matches no
     * route.
     */
    @RequestMapping("/users/(\\d+)")
    public User user(@PathVariable int id) {
        User user = new User();
        user.name = "user" + id;
        user.age = id;
        return user;
    }

    @RequestMapping(value = "/users/(\\d+)", method = HttpMethod.DELETE)
    public Object delete(@PathVariable int id) {
        // Returning null yields 204 No Content in the tests.
        return null;
    }

    /**
     * With n=3&ids=1,2,3&tags=a,b the result is "3 [1, 2, 3] [a, b] 10 0": size falls back to 10
     * and an absent optional page becomes 0.
     */
    @RequestMapping("/query")
    public String query(@RequestParam("n") int n,
                        @RequestParam("ids") int[] ids,
                        @RequestParam("tags") List<String> tags,
                        @RequestParam(value = "size", defaultValue = "10") int size,
                        @RequestParam(value = "page", required = false) int page) {
        return n + " " + Arrays.toString(ids) + " " + tags + " " + size + " " + page;
    }

    @RequestMapping(value = "/users", method = HttpMethod.POST)
    public User create(@RequestBody User user) {
        return user;
    }

    @RequestMapping(value = "/echo", method = HttpMethod.POST)
    public String echo(@RequestBody String body) {
        return body;
    }

    @RequestMapping(value = "/optional", method = HttpMethod.POST)
    public String optional(@RequestBody(required = false) User user) {
        return user == null ? "no user" : user.name;
    }

    @RequestMapping("/entity")
    public HttpEntity entity() {
        return new HttpEntity(user(7), new DefaultHttpHeaders().add("X-Example", "nting"));
    }

    @RequestMapping("/download")
    public HttpEntity download() {
        // Resolved against the working directory, so README.md must exist where the server runs.
        return new HttpEntity(new File("README.md"), new DefaultHttpHeaders());
    }
}
