/*
 * Shows video teasers in a RecyclerView: each row gets a thumbnail loaded with Glide and a
 * headline, and a tap opens the video page through the hosting activity. The videos are copied
 * from a Set into a list once, and that list's positions are used both when binding rows and when
 * resolving which row was tapped. One timestamp shared by all rows debounces taps across the whole
 * list.
 */
package de.melbetia.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import de.melbetia.app.model.DSPVideo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.consentmanager.sdk.CMPConsentTool;

/**
 * RecyclerView-Adapter für Startseiten Videoteaser
 */
public class StartPageVideosAdapter extends RecyclerView.Adapter<StartPageVideosAdapter.MyViewHolder> {

	private List<DSPVideo> videos;
	private RecyclerView recyclerView;
	private DSPBaseActivity activity;
	private Context context;

	//Die Zeit des letzten Klicks zwischenspeichern.
	//Mit der aktuellen Zeit minus Intervall initialisieren. Dann bei allen Klicks das Intervall von aktueller Zeit minus letzter Klicks berechnen und evtl die Aktion unterdrücken.
	private long lastClickTime = System.currentTimeMillis() - DSPApplication.CLICK_TIME_INTERVAL;

	public StartPageVideosAdapter(Context context, Set<DSPVideo> videos, RecyclerView recyclerView, DSPBaseActivity activity) {
		this.context = context;
		// The Set is copied into an ArrayList so rows can be addressed by index; the row order is
		// whatever order the Set iterates in.
		this.videos = new ArrayList<DSPVideo>(videos);
		this.recyclerView = recyclerView;
		this.activity = activity;
	}

	public class MyViewHolder extends RecyclerView.ViewHolder {
		public TextView headline;
		public ImageView teaserImage;

		public MyViewHolder(View view) {
			super(view);
			headline = view.findViewById(R.id.headline);
			teaserImage = view.findViewById(R.id.teaserImage);
		}
	}

	@Override
	public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because the RecyclerView attaches the item view itself.
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.startpage_video_teaser_item, parent, false);

		// The listener is set once per created holder, not per bind, so the tapped position is
		// looked up at click time rather than captured here.
		itemView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				long time = System.currentTimeMillis();
				// A rejected tap also moves lastClickTime forward, so a burst of taps each closer
				// together than the interval is dropped entirely after the first accepted one.
				if (time - lastClickTime < DSPApplication.CLICK_TIME_INTERVAL) {
					//innerhalb des 2,5-Sekunden-Intervalls -> ignorieren
					lastClickTime = time;
					return;
				}

				//Klick langsam genug
				lastClickTime = time;
				// The layout position can be negative when the view is no longer a child, which
				// the range check below filters out.
				int itemPosition = recyclerView.getChildLayoutPosition(view);
				if (itemPosition >= 0 && itemPosition < videos.size()) {

					if (activity != null && !activity.isFinishing()) {
						DSPVideo v = videos.get(itemPosition);
						String cmpData = CMPConsentTool.exportCMPData(context);
						// The exported consent data goes along as the cmpimport parameter so the
						// opened page receives the app's consent state.
						activity.processURL(Helper.getBaseURL(context)+"mobile/video.page?id="+v.getId()+"&app=true&cmpimport="+cmpData);
						
					}
				}
			}
		});
		return new MyViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(MyViewHolder holder, int position) {
		DSPVideo video = videos.get(position);
		String thumb = video.getThumbURI();

		// Fallback thumbnail: for a skystream video without a thumbnail, or any video whose
		// thumbnail is blank, the URL is built from the base URL, e.g. videoId 42 gives base +
		// "skystream-preview/42_cover.jpg". In every other case the original value, possibly null,
		// goes to Glide.
		if (("skystream".equalsIgnoreCase(video.getHost()) && thumb == null) || (thumb != null && "".equalsIgnoreCase(video.getThumbURI().trim()))) {
				String baseURL = Helper.getBaseURL(context);
				thumb = baseURL + "skystream-preview/"+video.getVideoId()+"_cover.jpg";
		} else if ("dailymotion".equalsIgnoreCase(video.getHost()) && thumb == null) {
		} else if (thumb != null && "".equalsIgnoreCase(video.getThumbURI().trim())) {
		}
		Glide.with(context).load(thumb).into(holder.teaserImage);
		// Title is preferred, then description; the explicit empty text clears a headline left
		// over from a recycled holder.
		if (Helper.isEmpty(video.getTitle()) == false) {
			holder.headline.setText(video.getTitle());
		} else if (Helper.isEmpty(video.getDescription()) == false) {
			holder.headline.setText(video.getDescription());
		} else {
			holder.headline.setText("");
		}
	}


	@Override
	public int getItemCount() {
		return videos == null ? 0 : videos.size();
	}

	/**
	 * Returns " - " plus the keyword, or only its first comma-separated part, e.g. "Fußball,
	 * Bundesliga" gives " - Fußball"; empty input gives "".
	 */
	private String useKeywordAsTitle(String s) {
		if (Helper.isEmpty(s)) {
			return "";
		} else {
			if (s.contains(",") == false) {
				return " - " + s;
			} else {
				String[] split = s.trim().split(",");
				if (split.length > 0) {
					return " - " + split[0].trim();
				}
			}
		}
		return "";
	}
}
