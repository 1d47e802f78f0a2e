/*
 * Plain serializable data holder for a user profile, with RatingType choosing one of two rating
 * variants.
 */
package com.calvovia.fireader.classes;

import java.io.Serializable;

public class Profile implements Serializable {
    public long id;
    public String name;
    public String city;
    public String rating;
    public RatingType ratingType;
    public String regDate;

    public enum RatingType {
        DEFAULT,
        BIG
    }
}
