/*
 * Banner record of four strings, each "" by default rather than null.
 */
package ru.telrolio.core_lib.Model;

public class BannerItem extends IdentityObject {
    public String id = "";
    public String image = "";
    public String url = "";
    public String account = "";
}
