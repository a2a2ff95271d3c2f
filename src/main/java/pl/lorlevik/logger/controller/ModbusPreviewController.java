/*
 * Maps GET /modbus-preview to the view named "modbus-preview" without adding model data.
 */
package pl.lorlevik.logger.controller;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;

@Controller
public class ModbusPreviewController {

    @GetMapping("/modbus-preview")
    public String preview() {
        return "modbus-preview";
    }
}
