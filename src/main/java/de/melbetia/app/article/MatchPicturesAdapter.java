/*
 * Binds a collection of article galleries to picture cards and passes the whole set to the hosting
 * activity's image viewer. The constructor copies the collection into a list, which fixes the
 * positions in the collection's iteration order. Each bind loads the card's image through Glide
 * and sets a click listener that rebuilds the full image list and uses the tapped position as the
 * start index. The fragment serves as the Glide lifecycle owner and as the route to the activity,
 * and that activity must be a DSPBaseActivity.
 */
package de.melbetia.app.article;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import de.melbetia.app.DSPBaseActivity;
import de.melbetia.app.R;
import de.melbetia.app.imageSlider.CustomImage;
import de.melbetia.app.model.DSPArticleGallery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One card per gallery, showing its description and image; a tap on an image opens the image
 * viewer at it.
 */
public class MatchPicturesAdapter extends RecyclerView.Adapter<MatchPicturesAdapter.MyViewHolder> {

	private Fragment fragment;

	public class MyViewHolder extends RecyclerView.ViewHolder {

		public TextView pictureDescription;
		public ImageView picture;

		public MyViewHolder(View view) {
			super(view);

			pictureDescription = view.findViewById(R.id.match_picture_description);
			picture = view.findViewById(R.id.match_picture);
		}
	}

	private List<DSPArticleGallery> galleries;

	public MatchPicturesAdapter(Fragment fragment, Collection<DSPArticleGallery> galleries) {
		this.fragment = fragment;

		// The copy is taken once, so later changes to the caller's collection do not reach the
		// adapter.
		this.galleries = new ArrayList<>(galleries);
	}

	@Override
	public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.match_picture_card, parent, false);

		return new MyViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(MyViewHolder holder, int position) {

		DSPArticleGallery gallery = galleries.get(position);
		holder.pictureDescription.setText(gallery.getImageDescription());
		// The image key itself is the model Glide loads.
		Glide.with(fragment).load(gallery.getImageKey()).into(holder.picture);

		// Captured on each bind, so a recycled card's listener is replaced by one that points at
		// its new position.
		final int start = position;
		holder.picture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				List<CustomImage> images = new ArrayList<>();
				// Each gallery becomes one viewer image in list order, so start indexes the tapped
				// image: tapping the third card opens the viewer at index 2.
				for (DSPArticleGallery image : galleries) {
					images.add(new CustomImage(image.getImageKey(), image.getImageDescription()));
				}
				((DSPBaseActivity) fragment.getActivity()).openArticleGallery(images, start);
			}
		});
	}

	@Override
	public int getItemCount() {
		return galleries.size();
	}
}
