/*
 * One option's id, name and full JSON text, all empty strings by default.
 */
package com.selsanor.vendor.custom.array;

public class signupChildArray {
    public String id = "";
    public String name = "";
    public String complete_json = "";

}
