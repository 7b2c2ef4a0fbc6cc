/*
 * Builds a fixed-size ImageCardView for each cast member and fills its name and character on bind.
 * The headshot loads through Glide on bind, and unbind clears that request so a recycled card
 * cannot show a late image of the previous actor.
 */
package presenter;

import android.view.ViewGroup;

import androidx.leanback.widget.BaseCardView;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

import app.syrevia.playet.R;

import com.bumptech.glide.Glide;

import model.Actor;

/**
 * Draws a cast member as a headshot card with the name and the character played.
 */
public class ActorsPresenter extends Presenter {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        ImageCardView card = new ImageCardView(parent.getContext());
        // Focusable in both modes so the remote's D-pad can select the card.
        card.setFocusable(true);
        card.setFocusableInTouchMode(true);
        card.setInfoVisibility(BaseCardView.CARD_REGION_VISIBLE_ALWAYS);
        // The size comes from resources, so every headshot card has the same size whatever the
        // image's proportions.
        card.setMainImageDimensions(parent.getResources().getDimensionPixelSize(R.dimen.details_actor_card_width),
                parent.getResources().getDimensionPixelSize(R.dimen.details_actor_card_height));
        return new ViewHolder(card);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        Actor actor = (Actor) item;
        ImageCardView card = (ImageCardView) viewHolder.view;
        card.setTitleText(actor.name);
        card.setContentText(actor.character);
        // The placeholder shows in the image slot until the headshot arrives.
        Glide.with(card.getContext()).load(actor.profileUrl).placeholder(R.drawable.video_card_placeholder)
                .into(card.getMainImageView());
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ImageCardView card = (ImageCardView) viewHolder.view;
        Glide.with(card.getContext()).clear(card.getMainImageView());
    }
}
