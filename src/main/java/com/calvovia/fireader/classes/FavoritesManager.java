/*
 * Keeps the list of favorite articles and stores it as XML under RuntimeVars.INNER_PATH. The
 * constructor loads the file, and save writes the current list back to it. Adding an article sets
 * its isFavorite flag and the remove overloads clear it. The list is capped by dropping entries
 * from index 0. Only header fields, the name and the preview name are stored; the text, images,
 * videos and comments are not.
 */
package com.calvovia.fireader.classes;

import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class FavoritesManager extends ArrayList<Article> {

	/**
	 * add enforces this cap, and loading goes through add, so an oversized file is trimmed to its
	 * last 500 entries.
	 */
	private static final int MAX_SIZE = 500;

	private String mFavoritesPath = RuntimeVars.INNER_PATH + "favorites";

	/**
	 * The version is written as an attribute of the root element, but loadFromFile does not read
	 * it.
	 */
	private static final int VERSION = 4;

	public FavoritesManager() {
		loadFromFile(mFavoritesPath);
	}

	private void loadFromFile(String path) {
		// Loading replaces the current contents instead of merging with them.
		clear();

		File file = new File(path);
		if (!file.exists()) {
			return;
		}

		Document doc = Utils.getDocument(file.getPath());
		// A document that cannot be read is treated like a missing file, which leaves the list
		// empty.
		NodeList articles = doc == null ? null : doc.getElementsByTagName("article");

		if (articles != null) {
			for (int i = 0; articles.getLength() > i; ++i) {
				Node articleNode = articles.item(i);

				// The element text is the article's name, which is the key used by contains and
				// removeByName.
				String name = articleNode.getTextContent();
				if (name == null)
					continue;

				Article article = new Article();
				article.name = name;

				NamedNodeMap attrs = articleNode.getAttributes();
				Node n = attrs.getNamedItem("id");
				if (n != null && n.getTextContent() != null)
					article.id = Long.parseLong(n.getTextContent());

				n = attrs.getNamedItem("title");
				if (n != null && n.getTextContent() != null)
					article.title = n.getTextContent();

				n = attrs.getNamedItem("num");
				if (n != null && n.getTextContent() != null)
					article.num = n.getTextContent();

				// The attribute is spelled "autor" both here and in saveToFile, and the two
				// spellings must stay the same.
				n = attrs.getNamedItem("autor");
				if (n != null && n.getTextContent() != null)
					article.author = n.getTextContent();

				n = attrs.getNamedItem("date");
				if (n != null && n.getTextContent() != null)
					article.date = n.getTextContent();

				n = attrs.getNamedItem("shortText");
				if (n != null && n.getTextContent() != null)
					article.shortText = n.getTextContent();

				n = attrs.getNamedItem("shortText2");
				if (n != null && n.getTextContent() != null)
					article.shortText2 = n.getTextContent();

				n = attrs.getNamedItem("source");
				if (n != null && n.getTextContent() != null)
					article.source = n.getTextContent();

				n = attrs.getNamedItem("preview");
				if (n != null && n.getTextContent() != null) {
					article.preview = new ArticleImage();
					article.preview.name = n.getTextContent();
				}

				article.isFavorite = true;

				// Entries saved without shortText fall back to shortText2.
				if (article.shortText == null)
					article.shortText = article.shortText2;

				// Entries without a title are skipped and disappear at the next save.
				if (article.title != null) {
					add(article);
				}
			}
		}
	}

	@Override
	public boolean add(Article article) {
		article.isFavorite = true;

		boolean result = super.add(article);

		if (result) {
			while (size() > FavoritesManager.MAX_SIZE) {
				remove(0);
			}
		}

		return result;
	}

	/**
	 * Matches by article name, ignoring case.
	 */
	public boolean contains(String name) {
		for (Article a : this) {
			if (a != null && a.name.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Article remove(int index) {
		Article ret = super.remove(index);
		if (ret != null)
			ret.isFavorite = false;
		return ret;
	}

	public boolean remove(Article article) {
		// The flag is cleared even when article is not in the list.
		article.isFavorite = false;
		return super.remove(article);
	}

	public void removeByName(String name) {
		// Walks backwards, so a removal does not shift the entries still to be visited.
		for (int i = size() - 1; i >= 0; --i) {
			Article a = get(i);
			if (a != null && a.name.equalsIgnoreCase(name)) {
				remove(i);
			}
		}
	}

	public void updateVersion(int ver) {
	}

	public void save() {
		saveToFile(mFavoritesPath);
	}

	public void saveToFile(String path) {
		File outFile = new File(path);
		File outFolder = outFile.getParentFile();

		// Nothing is written when the parent folder is missing and cannot be created. Failures
		// while writing are only logged.
		if (outFolder != null && (outFolder.exists() || outFolder.mkdirs())) {
			try (FileWriter writer = new FileWriter(outFile.getPath())) {

				XmlSerializer serializer = Xml.newSerializer();
				serializer.setOutput(writer);
				serializer.startDocument("UTF-8", true);

				serializer.startTag("", "articles");
				serializer.attribute("", "version", Integer.toString(FavoritesManager.VERSION));

				for (Article a : this) {
					if (a == null)
						continue;

					serializer.startTag("", "article");
					// The id is always written, even when it is 0, while the other attributes are
					// written only when non-null.
					serializer.attribute("", "id", Long.toString(a.id));
					if (a.title != null)
						serializer.attribute("", "title", a.title);

					if (a.num != null)
						serializer.attribute("", "num", a.num);

					if (a.author != null)
						serializer.attribute("", "autor", a.author);

					if (a.date != null)
						serializer.attribute("", "date", a.date);

					if (a.shortText != null)
						serializer.attribute("", "shortText", a.shortText);

					if (a.shortText2 != null)
						serializer.attribute("", "shortText2", a.shortText2);

					if (a.source != null)
						serializer.attribute("", "source", a.source);

					// Only the preview name is stored. Loading rebuilds the preview as a new image
					// that carries just that name.
					if (a.preview != null)
						serializer.attribute("", "preview", a.preview.name);

					serializer.text(a.name);
					serializer.endTag("", "article");
				}

				serializer.endTag("", "articles");
				serializer.endDocument();
			} catch (Exception e) {
				Log.e("FiReader", "Exception occured while saving favorites: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}
}
