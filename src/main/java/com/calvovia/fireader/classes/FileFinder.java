/*
 * Walks a directory tree depth first and gathers every entry below it into one flat list. The list
 * is then reordered by FileSorter before it is returned.
 */
package com.calvovia.fireader.classes;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists everything below a directory.
 */
public class FileFinder {

  /**
   * Every file and directory below path, recursively, without path itself. Each getPath() starts
   * with path as given. Shallow entries come first (FileSorter), so walking the list backwards
   * meets children before their parents.
   */
  @SuppressWarnings("unchecked")
  public List<File> findAll(String path) {
    List<File> list = new ArrayList<>();
    collect(new File(path), list);
    return new FileSorter().sort(list);
  }

  /**
   * Adds each child before descending into it, so a directory always precedes its own contents in
   * the unsorted list.
   */
  private void collect(File dir, List<File> list) {
    File[] files = dir.listFiles();
    // listFiles gives null for a path that is not a readable directory; the branch then simply
    // adds nothing.
    if (files == null) return;
    for (File file : files) {
      list.add(file);
      if (file.isDirectory()) {
        collect(file, list);
      }
    }
  }
}
