package de.melbetia.app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.melbetia.app.ArticlesManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * DSPObject's one id in its number and text form, and the order of the two models kept in a
 * TreeSet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ModelIdAndOrderTest {

	@Test
	public void articleAndMatchAnswerTheirIdInBothForms() throws Exception {
		// An article from JSON sets only the text; the articles file (Gson) is read back by "id".
		Context context = RuntimeEnvironment.getApplication();
		ArticlesManager manager = ArticlesManager.getNewInstance(context);
		manager.addArticle(new JSONObject("{\"id\":42,\"headline\":\"Derby\"}"));
		assertEquals(Long.valueOf(42), manager.getArticle("42").getId());
		manager.save(context);
		Article reloaded = ArticlesManager.getNewInstance(context).getArticle("42");
		assertEquals(Long.valueOf(42), reloaded.getId());
		assertEquals("42", reloaded.getIdString());

		// A match sets only the number; its text is the key the liveticker reads.
		Match match = Match.create(new JSONObject("{\"id\":7}"));
		assertEquals(Long.valueOf(7), match.getId());
		assertEquals("7", match.getIdString());

		// A teaser without id gives the text "null": no number, no exception.
		assertNull(new DSPArticleTeaser().createArticle("").getId());
	}

	@Test
	public void videosAndGalleriesKeepEveryDistinctItemOnce() {
		Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create();

		// Videos: newest (highest id) first; the same video loaded twice stays once.
		Set<DSPVideo> videos = new TreeSet<>();
		for (String json : new String[] {"{\"id\":1}", "{\"id\":3}", "{\"id\":2}", "{\"id\":3}"}) {
			videos.add(gson.fromJson(json, DSPVideo.class));
		}
		List<Long> videoIds = new ArrayList<>();
		for (DSPVideo video : videos) {
			videoIds.add(video.getId());
		}
		assertEquals(Arrays.asList(3L, 2L, 1L), videoIds);

		// Galleries: parsed ones and id-less teaser images are all kept; the same image once.
		DSPArticle article = gson.fromJson("{\"galleries\":[{\"imageKey\":\"b.jpg\"},{\"imageKey\":\"a.jpg\"}]}", DSPArticle.class);
		Set<DSPArticleGallery> galleries = new TreeSet<>(article.getGalleries());
		for (String key : new String[] {"c.jpg", "d.jpg", "a.jpg"}) {
			DSPArticleGallery image = new DSPArticleGallery();
			image.setImageKey(key);
			galleries.add(image);
		}
		List<String> keys = new ArrayList<>();
		for (DSPArticleGallery gallery : galleries) {
			keys.add(gallery.getImageKey());
		}
		assertEquals(Arrays.asList("a.jpg", "b.jpg", "c.jpg", "d.jpg"), keys);
	}

	@Test
	public void matchesSortBySportsTypeFirstAlsoWithoutALeague() throws Exception {
		// Small sports type ids as org.json reads them (Integer); match 2 has no league.
		List<Match> matches = new ArrayList<>();
		for (String json : new String[] {
				"{\"id\":1,\"_fkSportsType\":2,\"_sortOrder\":1,\"league\":{\"id\":\"7\",\"name\":\"Kreisliga\"},\"matchDate\":\"2024-05-04T15:00:00\"}",
				"{\"id\":2,\"_fkSportsType\":1,\"_sortOrder\":2,\"matchDate\":\"2024-05-04T17:00:00\"}",
				"{\"id\":3,\"_fkSportsType\":1,\"_sortOrder\":2,\"league\":{\"id\":\"7\",\"name\":\"Kreisliga\"},\"matchDate\":\"2024-05-04T15:00:00\"}"}) {
			matches.add(Match.create(new JSONObject(json)));
		}
		Collections.sort(matches);
		List<Long> ids = new ArrayList<>();
		for (Match match : matches) {
			ids.add(match.getId());
		}
		assertEquals(Arrays.asList(3L, 2L, 1L), ids);
	}
}
