package com.wm.http;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

/**
 * Reads response bodies and turns them into BaseVo models with Gson. Without a type the body is
 * parsed as a plain BaseVo.
 */
public class Parser {

    /**
     * Reads to the end of the stream, closes it, and decodes the bytes as UTF-8. An empty stream
     * gives "".
     */
    public static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * A null type parses the body as a plain BaseVo, so only BaseVo's own fields are filled.
     */
    public static BaseVo parseResponse(String response, Type type) {
        return new Gson().fromJson(response, type == null ? BaseVo.class : type);
    }
}
