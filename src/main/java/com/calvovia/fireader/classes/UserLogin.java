/*
 * Mutable holder of id, login and password, shared by preferences and sign-in code.
 */
package com.calvovia.fireader.classes;

public class UserLogin {

    public String id;
    public String login;
    public String password;
}
