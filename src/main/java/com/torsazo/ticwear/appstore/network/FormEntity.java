/*
 * Request form body whose writeTo leaves the given output stream untouched.
 */
package com.torsazo.ticwear.appstore.network;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Form body of a request. No request adds fields, so the form is written empty.
 */
class FormEntity {

    void writeTo(OutputStream out) throws IOException {
    }
}
