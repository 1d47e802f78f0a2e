package com.calvovia.fireader;

import com.calvovia.fireader.classes.PrefManager;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class SmokeTest extends AppTest {
  @Test
  public void mainListLoads() {
    chosen(PrefManager.SiteVersion.Russian);
    MainActivity main = start(MainActivity.class);
    waitUntil(() -> screen(main).contains("Первая статья"));
    System.out.println(screen(main));
  }
}
