/*
 * A value holder filled once by its constructor. The field is_passport keeps the server's key
 * name, while the constructor parameter is named isPassport.
 */
package com.velvibex.micasdk.repository.bean;

/**
 * One id document type of the real-name page, as the server's account/id_types_list gives it.
 */
public class IdCardType {
    private int id;
    private String name;
    // "0" for every type in use
    private String status;
    // "1" when the document is a passport or a pass, "0" for a resident id card
    private String is_passport;

    public IdCardType(int id, String name, String status, String isPassport) {
        this.id = id;
        this.name = name;
        this.status = status;
        this.is_passport = isPassport;
    }

    public int getId() {
        return id;
    }
}
