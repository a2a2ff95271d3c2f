/*
 * Returns the view name "login" for GET /login, leaving rendering to the configured view resolver.
 */
package pl.lorlevik.logger.controller;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;

@Controller
public class LoginController {

    @GetMapping("/login")
    public String login() {
        return "login";
    }
}
