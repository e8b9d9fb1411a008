/*
 * One language entry's id, name, code, encoding and default flag, all as strings that start empty.
 */
package com.selsanor.vendor.custom.array;

public class languageArray {
    public String language_id = "";
    public String language_name = "";
    public String language_code = "";
    public String language_encoding = "";
    public String is_default = "";

}
