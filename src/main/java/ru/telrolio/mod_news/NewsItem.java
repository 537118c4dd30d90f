/*
 * News record extending IdentityObject, with string text and link fields, four Date timestamps and
 * three boolean flags; it defines no behavior.
 */
package ru.telrolio.mod_news;

import java.util.Date;

import ru.telrolio.core_lib.Model.IdentityObject;

public class NewsItem extends IdentityObject{
    public String id;
    public String accountId;
    public String houseId;
    public String title;
    public String notice;
    public String htmlText;
    public String url;
    public Date publishDate;
    public Date actualTo;
    public Date updated;
    public Date created;
    public boolean topPost;
    public boolean important;
    public boolean show;
    public String org;
}
