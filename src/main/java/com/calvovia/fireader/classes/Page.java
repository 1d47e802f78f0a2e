/*
 * A plain holder for one list page's articles, starting with an empty list.
 */
package com.calvovia.fireader.classes;

import java.util.ArrayList;
import java.util.List;

/**
 * One parsed list page: the articles in site order.
 */
public class Page {

  public List<Article> articles = new ArrayList<>();
}
