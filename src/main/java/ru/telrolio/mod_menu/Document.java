/*
 * Holds one house document's name, id and URL as parsed from the server list.
 */
package ru.telrolio.mod_menu;

public class Document {
    String documentName;
    String id;
    String url;

    public Document(String documentName, String id, String url) {
        this.documentName = documentName;
        this.id = id;
        this.url = url;
    }
}
