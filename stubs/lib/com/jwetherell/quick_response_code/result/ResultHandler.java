package com.jwetherell.quick_response_code.result;

import com.google.zxing.client.result.ParsedResult;

/**
 * Stand-in for the QR scanner library's result handler: the display text of a parsed zxing
 * result.
 */
public class ResultHandler {
    private final ParsedResult result;

    ResultHandler(ParsedResult result) {
        this.result = result;
    }

    public CharSequence getDisplayContents() {
        return result.getDisplayResult();
    }
}
