/*
 * Stored request record; dt is parsed and formatted through GlobalParameter.sdf by
 * IdentityObject's SetField and GetField, and stat starts at 0.
 */
package ru.telrolio.core_lib.Model;

import java.util.Date;

public class DeferredQuery extends IdentityObject {
    public String api;
    public String Method;
    public String url;
    public String file;
    public String boundary;
    public String answer;
    public Date dt;
    public int stat;
}
