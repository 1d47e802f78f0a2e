/*
 * Keeps a list of visited article paths, capped at 500 entries, and persists it as XML. The
 * constructor loads the file "visited" under RuntimeVars.INNER_PATH. add trims the oldest entries,
 * contains compares case-insensitively, and save rewrites the whole file stamped with the current
 * format version.
 */
package com.calvovia.fireader.classes;

import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class VisitedManager extends ArrayList<String> {

  /**
   * Format version written on save; the loader upgrades older files.
   */
  private static final int VERSION = 4;
  /**
   * Cap enforced by add; the oldest entries at the front are removed first.
   */
  private static final int MAX_SIZE = 500;
  private String mVisitedPath;

  public VisitedManager() {
    mVisitedPath = RuntimeVars.INNER_PATH + "visited";

    loadFromFile(mVisitedPath);
  }

  private void loadFromFile(String path) {

    // Clears first, so a missing or unreadable file leaves the list empty.
    clear();

    File file = new File(path);
    if (!file.exists()) {
      return;
    }

    Document document =
        Utils.getDocument(file.getPath());
    Node root = document == null ? null : document.getFirstChild();
    // A file without a version attribute is treated as the current version. A non-numeric value
    // makes parseInt throw NumberFormatException, which is not caught here.
    int version = VERSION;
    if (root != null &&
        root
            .getAttributes() !=
            null &&
        root
            .getAttributes()
            .getLength() >
            0) {
      Node versionNode = root.getAttributes().getNamedItem("version");
      if (versionNode != null) {
        version = Integer.parseInt(versionNode.getNodeValue());
      }
    }
    NodeList articles = document != null ? document.getElementsByTagName("article") : null;

    if (articles != null) {
      for (int i = 0; i < articles.getLength(); i++) {
        String value = articles.item(i).getTextContent();
        if (value == null) {
          continue;
        }
        value = value.trim();
        if (value.length() <= 0) {
          continue;
        }

        // Пути раньше не содержали домен для мобильной версии
        if (version < 2) {
          // Example: in a version-1 file, "/news/123" becomes "m.fishki.net/news/123".
          if (value.charAt(0) == '/') {
            value = Vars.SITE_DOMAIN_RU_MOBILE + value; // Добавляем домен
          }
        }

        // Uses the overridden add, so the 500 cap also applies while loading.
        add(value);
      }
    }
  }

  @Override
  public boolean add(String element) {
    boolean ret = super.add(element);
    if (ret) {
      // Example: adding a 501st entry removes the entry at index 0 once, which leaves 500.
      while (size() > MAX_SIZE) {
        remove(0);
      }
    }
    return ret;
  }

  public void addIfNotExists(String element) {
    if (!contains(element)) {
      add(element);
    }
  }

  /**
   * Overloads contains rather than overriding contains(Object), so a caller holding an Object
   * reference gets ArrayList's case-sensitive check instead.
   */
  public boolean contains(String value) {

    for (String s : this) {
      if (s != null && s.equalsIgnoreCase(value)) {
        return true;
      }
    }
    return false;
  }

  public String getFilePath() {
    return mVisitedPath;
  }

  public void updateVersion(int previousVersion) {

  }

  public void save() {

    saveToFile(mVisitedPath);
  }

  public void saveToFile(String path) {

    File file = new File(path);
    // Creates any missing parent directories before the FileWriter opens the file.
    if (!file.getParentFile().exists()) {
      file.getParentFile().mkdirs();
    }
    try (FileWriter fw = new FileWriter(file.getPath())) {

      XmlSerializer serializer = Xml.newSerializer();
      serializer.setOutput(fw);
      serializer.startDocument("UTF-8", true);

      serializer.startTag("", "articles");
      serializer.attribute("", "version", Integer.toString(VERSION));

      for (String str : this) {
        if (str != null) {
          Utils.WriteTag(serializer, "article", str);
        }
      }

      serializer.endTag("", "articles");
      serializer.endDocument();
    } catch (Exception e) {
      Log.e(Vars.TAG, "Exception occured while saving visited: " + e.getMessage());
      e.printStackTrace();
    }
  }
}
