package com.jwetherell.quick_response_code.result;

import android.app.Activity;

import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;

/**
 * Stand-in for the QR scanner library's handler factory: parses the raw result with zxing's own
 * result parser.
 */
public final class ResultHandlerFactory {
    public static ResultHandler makeResultHandler(Activity activity, Result rawResult) {
        return new ResultHandler(ResultParser.parseResult(rawResult));
    }
}
