/*
 * Keeps articles in a map keyed by id string, shared through one static instance, and stores them
 * in a private JSON file whose name depends on the "SP_KEY_SELECTED_PAPER" preference. Building
 * the instance loads that file. save keeps at most 50 articles, those first in Article's natural
 * order, then rebuilds the map from them and writes them out. load reads them back. Every public
 * accessor locks on the map, so reads and writes from different threads see a consistent map.
 */
package de.melbetia.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.melbetia.app.model.Article;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArticlesManager {

	/**
	 * Dropping the cached instance makes the next getInstance build a new one, which reads the
	 * file named by the current paper preference again.
	 */
	public static ArticlesManager getNewInstance(Context context) {
		instance = null;
		return getInstance(context);
	}
	
	public static ArticlesManager getInstance(Context context) {
		if (instance == null) {
			instance = new ArticlesManager(context);
		}
		return instance;
	}
	
	private ArticlesManager(Context context) {
		// The map must exist before load runs, because load locks on it.
		articles = new TreeMap<String, Article>();
		load(context);
	}
	
	public Article getArticle(String id) {
		synchronized (articles) {
			return articles.get(id);
		}
	}
	
	public void addArticle(Article article) {
		synchronized (articles) {
			articles.put(article.getIdString(), article);
		}
	}
	
	public void addArticle(JSONObject article) {
		Article a = new Article(article);
		synchronized (articles) {
			articles.put(a.getIdString(), a);
		}
	}
	
	public Article removeArticle(String id) {
		synchronized (articles) {
			return articles.remove(id);
		}
	}
	
	public boolean containsArticle(String id) {
		synchronized (articles) {
			return articles.containsKey(id);
		}
	}
	
	/**
	 * The returned collection is a copy of the map's values, taken under the lock.
	 */
	public Collection<Article> getArticles() {
		Collection<Article> result = new ArrayList<Article>();
		synchronized (articles) {
			// Callers get a snapshot list, so iterating it cannot clash with later changes to the
			// map.
			result = new ArrayList<Article>(articles.values());
		}
		return result;
	}
	
	public void save(Context context) {
		
		JSONArray jsonArray = new JSONArray();
		FileOutputStream fos = null;
		
		synchronized (articles) { //prevent changes to articles while trimming
		
			if (!articles.isEmpty()) {

				// Dates in the written JSON use this pattern.
				Gson gson = new GsonBuilder().setDateFormat("dd.MM.yyyy HH:mm:ss Z").create();
				
				// Example: with 73 articles this keeps sorted entries 0 to 49; with 12 it keeps
				// all 12. The sublist comes from a new list, not the map, so clearing the map next
				// does not empty it.
				List<Article> sortedArticleList = getSortedList().subList(0, articles.size() <= MAX_ARTICLES ? articles.size() : MAX_ARTICLES);
				
				articles.clear(); //clear old articles
				
				//add newest articles
				for (Article article : sortedArticleList) {
					// The lock is already held here, which the unlocked helper requires.
					addArticleIntern(article); 
					// Each array entry is a JSON string, not a nested object, and load casts
					// entries back to String for that reason.
					jsonArray.put(gson.toJson(article, Article.class));
				}
				
			}
		
		}

		try {
			// When the map was empty the array is still written as "[]", which replaces any
			// earlier file content.
			fos = context.openFileOutput(getFileName(context), Context.MODE_PRIVATE);
			OutputStreamWriter writer = new OutputStreamWriter(fos);
			writer.write(jsonArray.toString());
			writer.flush();
			writer.close();
			
		} catch (Exception e) {
		} finally {
            if (fos != null) {
            	try {fos.close();} catch (IOException e) {}
            }
        }
	}
	
	public void load(Context context) {

		FileInputStream fis = null;
		
		try {
			fis = context.openFileInput(getFileName(context));
			InputStreamReader inputStreamReader = new InputStreamReader(fis);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			StringBuilder stringBuilder = new StringBuilder();
			String line;
			while ( (line = bufferedReader.readLine()) != null ) {
				stringBuilder.append(line);
			}
			// An empty file leaves the map as it was.
			if (stringBuilder.length() == 0) {
				return;
			} 
			JSONArray jsonArray = new JSONArray(stringBuilder.toString());
			
			synchronized (articles) {
				// At most 50 entries are read. They are added on top of whatever the map already
				// holds.
				for (int i = 0; i < jsonArray.length() && i < MAX_ARTICLES; i++) {
					// An entry that is not a string throws here and ends the loop. Entries added
					// before it stay in the map, and the catch below ignores the exception.
					addArticleIntern(new Article(new JSONObject((String)jsonArray.get(i))));
				}
			}
			
		} catch (Exception e) {
		} finally {
            if (fis != null) {
            	try {fis.close();} catch (IOException e) {}
            }
        }
	}
	
	/**
	 * Writes to the map without locking, so the caller must already hold the lock on the map.
	 */
	private void addArticleIntern(Article article) {
		articles.put(article.getIdString(), article);
	}
	
	public void clearArticles(Context context) {
		synchronized (articles) {
			articles.clear();
		}
		// Only the file for the currently selected paper is deleted.
		context.deleteFile(getFileName(context));
	}
	
	public List<Article> getSortedList() {

		List<Article> list = new ArrayList<Article>();
		
		synchronized (articles) {
			if (!articles.isEmpty()) {
				list = new ArrayList<Article>(articles.values());	
			}
		}
		// Sorting works on the copy outside the lock, so other threads are not blocked while it
		// runs.
		Collections.sort(list);
		return list;
	}
	
	public List<Article> getArticles(Set<String> articleIds) {
		
		List<Article> list = new ArrayList<Article>();
		
		synchronized (articles) {
			if (!articles.isEmpty()) {
				Article article;
				// Ids with no matching article are skipped, so the result can be shorter than the
				// set.
				for (String articleId : articleIds) {
					article = articles.get(articleId);
					if (article != null) {
						list.add(article);
					}
				}
			}
		}
		Collections.sort(list);
		return list;
	}
	
	private String getFileName(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
		// With no paper stored, the empty default gives the name "articles_.json".
		final String selectedPaper = sharedPreferences.getString("SP_KEY_SELECTED_PAPER", "");
		return ARTICLES_FILE_PREFIX +"_"+ selectedPaper +".json";
	}
	
	private Map<String, Article> articles;
	private static ArticlesManager instance;
	private final int MAX_ARTICLES = 50;
	private final String ARTICLES_FILE_PREFIX = "articles";
	
}
