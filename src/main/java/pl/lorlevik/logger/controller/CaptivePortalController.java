package pl.lorlevik.logger.controller;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;

/**
 * <p>Captive Portal detection endpoints — different clients probe different paths.
 * All return a redirect to the dashboard.</p>
 *
 * <p>This controller is @Controller (not @RestController) so that `return "redirect:/"`
 * emits an HTTP redirect, not a string body.</p>
 */
@Controller
public class CaptivePortalController {

    /**
     * Each path is a connectivity probe used by some client. Answering with a redirect instead of
     * the expected reply sends the client to the dashboard.
     */
    @GetMapping({
            "/captive-portal",
            "/generate_204",
            "/gen_204",
            "/hotspot-detect.html",
            "/library/test/success.html",
            "/connecttest.txt",
            "/ncsi.txt",
            "/redirect",
            "/canonical.html",
            "/success.txt",
            "/kindle-wifi/wifiredirect.html"
    })
    public String captivePortal() {
        return "redirect:/";
    }
}
