/*
 * A named group holding a list of signupChildArray entries, which starts empty.
 */
package com.selsanor.vendor.custom.array;

import java.util.ArrayList;

public class signupArray {
    public String name = "";
    public ArrayList<signupChildArray> array = new ArrayList<>();

}
