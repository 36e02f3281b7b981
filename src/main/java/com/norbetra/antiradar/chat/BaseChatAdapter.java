/*
 * Feeds a RecyclerView with a chat history held newest first, showing the current user's messages
 * and other users' messages in separate bubble layouts, grouped under sticky date headers. Each
 * list change (setMessages, addMessage, prependMessages, appendMessages) rewrites the shared items
 * list, recomputes header ids and titles, invalidates the header decoration and notifies the
 * adapter, so attachToRecyclerView must run before any of them. Message images come from in-memory
 * drawable maps, then from files in the cache directory, and are otherwise downloaded while an
 * animated gradient placeholder is shown. Popup menus on bubbles lead to delete, report and block
 * requests sent through AppProfile.INSTANCE.
 */
package com.norbetra.antiradar.chat;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.profile.NetworkHelper;
import com.norbetra.antiradar.profile.AuthService;
import com.norbetra.antiradar.util.AnimationHelper;
import com.norbetra.antiradar.util.SystemHelper;
import com.norbetra.antiradar.util.UIHelper;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import unnamed.ChatMessage;
import unnamed.MainThreadHandler;
import unnamed.MessageSendInfo;
import unnamed.ThemeAttrResolver;
import unnamed.UserSession;

public class BaseChatAdapter extends RecyclerView.Adapter implements StickyRecyclerHeadersAdapter {
    /**
     * Created only by attachToRecyclerView, and every list-changing method calls invalidateHeaders
     * on it, so those methods need attachToRecyclerView to have run first.
     */
    private StickyRecyclerHeadersDecoration headerDecoration;
    private RecyclerView recyclerView;
    /**
     * Maps each header id to its formatted day title; it is rebuilt by assignHeaderIds on every
     * list change and read by HeaderViewHolder.bind.
     */
    private final SparseArray<String> headerTitles = new SparseArray<>();
    /**
     * Drawables decoded from a message's local image path, keyed by that path, so rebinding the
     * same message does not decode the file again.
     */
    Map<String, Drawable> pathDrawableCache = new HashMap<>();
    /**
     * Drawables keyed by image id, filled by loadCachedImage, loadImageIntoView and a finished
     * download; bind checks this map before touching disk.
     */
    Map<Long, Drawable> idDrawableCache = new HashMap<>();
    /**
     * Image id to cache file path, written only when loadImageIntoView places a drawable into a
     * view.
     */
    Map<Long, String> idPathCache = new HashMap<>();
    /**
     * Messages keyed by hash id; putIfAbsent keeps the first message seen for each hash, so a
     * later object with the same hash does not replace it.
     */
    Map<Integer, ChatMessage> messagesById = new HashMap<>();
    /**
     * Running placeholder animators per image view, so clearImageAnimation can cancel the one tied
     * to a view when that view is rebound or recycled.
     */
    private final Map<ImageView, ValueAnimator> placeholderAnimators = new HashMap<>();
    /**
     * Raw list of ChatMessage with the newest message at index 0. addMessage and prependMessages
     * build a new list with the new entries in front, while appendMessages adds older entries to
     * the end of this same list, which must therefore accept addAll.
     */
    private List items;
    /**
     * Set by appendMessages when the list size equals the total count given by the caller.
     */
    private boolean reachedEnd;
    private Context context;

    /**
     * Returns the fixed text "chatimgcache", the same text that begins each file name built by
     * getImageCachePath.
     */
    public static String getImageCacheFolder() {
        return "chatimgcache";
    }

    /**
     * Warms idDrawableCache from disk for every message that has an image; does nothing while no
     * list is set.
     */
    private void loadCachedImages() {
        if (this.items == null){
            return;
        }
        this.items.forEach(message -> {
            loadCachedImage((ChatMessage) message);
        });
    }

    /**
     * Unlike loadCachedImages this has no null check, so items must already be set.
     */
    private void indexMessagesById() {
        this.items.forEach(message -> {
            indexMessage((ChatMessage) message);
        });
    }

    public BaseChatAdapter(Context context) {
        this.context = context;
    }

    /**
     * attachToRoot is false because RecyclerView adds the item view to the parent itself.
     */
    private View inflateView(ViewGroup parent, int layoutResId) {
        return LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
    }

    /**
     * The title is looked up through the message at this position, because sticky headers are
     * resolved per item position.
     */
    public void bindHeader(HeaderViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = inflateView(parent, R.layout.itm_chat_date_header);
        return new HeaderViewHolder(view);
    }

    // This method attaches the StickyRecyclerHeadersDecoration to your RecyclerView
    public void attachToRecyclerView(RecyclerView recyclerView) {
        // Keeps the view for later scroll calls and item-animator changes, and creates the header
        // decoration that the list methods rely on.
        this.recyclerView = recyclerView;
        this.recyclerView.addItemDecoration(this.headerDecoration = new StickyRecyclerHeadersDecoration(this));
    }

    /**
     * Replaces the whole list and reports messages.size() items inserted at 0, which matches only
     * when the adapter showed nothing before. messages must not be null, since assignHeaderIds
     * iterates it.
     */
    public void setMessages(List messages) {
        this.items = messages;
        assignHeaderIds();
        headerDecoration.invalidateHeaders();
        notifyItemRangeInserted(0, messages.size());
        loadCachedImages();
        indexMessagesById();
        // Wait for RecyclerView layout to complete, then jump to top
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            // Posting defers the jump until after the pending layout pass, so position 0 is laid
            // out when scrollToPosition runs.
            recyclerView.post(this::jumpToTop);
        }
    }

    @Override
    public long getHeaderId(int position) {
        // The header decoration groups consecutive items with equal ids under one header, so all
        // messages from one calendar day share a sticky header.
        return ((ChatMessage) this.items.get(position)).headerId;
    }

    /**
     * Derives each message's header id from its day title. For example, two messages that format
     * to the same day title get the same hash and so one header, while a message from the next day
     * gets a different title and id.
     */
    private void assignHeaderIds() {
        this.headerTitles.clear();
        int lastHeaderId = 0;
        for (ChatMessage message : (List<ChatMessage>) this.items) {
            String headerTitle = formatDate(message.getTimestamp());
            // Hash codes can be negative; flipping the sign keeps header ids non-negative.
            int headerId = headerTitle.hashCode();
            if (headerId < 0) {
                headerId *= -1;
            }
            // A title is stored only when the id differs from the previous message's id; a
            // repeated id would map to the same title anyway, so this only skips redundant puts.
            if (headerId != lastHeaderId) {
                headerTitles.put(headerId, headerTitle);
            }
            message.headerId = headerId;
            lastHeaderId = headerId;
        }
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewholder, int position) {
        bindHeader((HeaderViewHolder) viewholder, position);
    }

    // The ViewHolder for the header
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        @NonNull
        private final TextView title;

        HeaderViewHolder(View itemView) {
            super(itemView);
            this.title = (TextView) itemView.findViewById(R.id.title);
        }

        /**
         * Reads the title through the item at this position rather than a stored value, so it
         * matches the list as it stands after header ids are recomputed.
         */
        void bind(int position) {
            ChatMessage message = (ChatMessage) items.get(position);
            title.setText(headerTitles.get(message.headerId));
        }
    }

    // Define the view types
    private static final int VIEW_TYPE_SENT = 1;
    private static final int VIEW_TYPE_RECEIVED = 2;

    @Override
    public int getItemCount() {
        if (this.items == null) {
            return 0;
        }

        return this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        ChatMessage message = (ChatMessage) items.get(position);
        // Messages whose user id equals the signed-in user's id use the sent layout; all others
        // use the received layout.
        if (message.getUserId() == UserSession.getCurrentUserId()) {
            return VIEW_TYPE_SENT;
        }

        return VIEW_TYPE_RECEIVED;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChatMessage message = (ChatMessage) items.get(position);

        // Dispatches on the holder's view type, which onCreateViewHolder paired with the matching
        // holder class, so the casts match.
        switch (holder.getItemViewType()) {
            case VIEW_TYPE_SENT:
                ((SentMessageHolder) holder).bind(message);
                break;
            case VIEW_TYPE_RECEIVED:
                ((ReceivedMessageHolder) holder).bind(message);
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        // Each view type has its own layout and holder; any other type value yields null.
        if (viewType == VIEW_TYPE_SENT) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.itm_chat_my_message, parent, false);
            return new SentMessageHolder(view);
        } else if (viewType == VIEW_TYPE_RECEIVED) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.itm_chat_interlocutor_message, parent, false);
            return new ReceivedMessageHolder(view);
        }

        return null;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Stops a running placeholder animation so a recycled image view does not keep animating
        // or remain in placeholderAnimators.
        super.onViewRecycled(holder);
        if (holder instanceof SentMessageHolder) {
            clearImageAnimation(((SentMessageHolder) holder).messageImage);
        } else if (holder instanceof ReceivedMessageHolder) {
            clearImageAnimation(((ReceivedMessageHolder) holder).messageImage);
        }
    }

    /**
     * Used by addMessage; it is posted so the scroll runs after the insertion is laid out.
     */
    private void smoothScrollToTopOnAdd() {
        this.recyclerView.smoothScrollToPosition(0);
    }

    /**
     * Puts the new message first in a fresh list, so the previous list object is not modified;
     * with no current list the result is a one-item list.
     */
    public void addMessage(ChatMessage message) {
        List updatedItems = new ArrayList<>(Collections.singletonList(message));
        if (this.items != null) {
            updatedItems.addAll(this.items);
        }

        this.items = updatedItems;
        assignHeaderIds();
        headerDecoration.invalidateHeaders();
        // Only one insertion at 0 is notified; invalidateHeaders above makes the decoration redraw
        // headers whose grouping may have changed.
        notifyItemInserted(0);
        // Indexed here directly rather than through indexMessagesById, and no image is preloaded;
        // bind reads its image from the local path or the disk cache.
        this.messagesById.putIfAbsent(message.getHashId(), message);

        if (this.recyclerView != null && recyclerView.getLayoutManager() != null) {
            recyclerView.post(this::smoothScrollToTopOnAdd);
        }
    }

    /**
     * Adds newer messages in front and returns how many were inserted, skipping any whose server
     * id is already present. For example, existing server ids {5, 6} and new ones {4, 5} insert
     * only 4 and return 1. Duplicates inside newMessages itself are not removed.
     */
    public int prependMessages(List newMessages) {
        if (newMessages == null || newMessages.isEmpty()) {
            return 0;
        }

        // Get IDs of existing messages to filter out duplicates
        Set existingIds = this.items != null
            ? (Set) this.items.stream()
                .map(m -> ((ChatMessage) m).getServerId())
                .collect(Collectors.toSet())
            : new HashSet<>();

        // Filter out messages that already exist
        List uniqueMessages = (List) newMessages.stream()
                .filter(m -> !existingIds.contains(((ChatMessage) m).getServerId()))
                .collect(Collectors.toList());

        if (uniqueMessages.isEmpty()) {
            return 0;
        }

        // Counted before merging, because it is the number of rows inserted at 0 and the value
        // returned.
        int insertedCount = uniqueMessages.size();

        // Create new list with unique messages first (they're newest)
        List updatedItems = new ArrayList<>(uniqueMessages);
        if (this.items != null) {
            updatedItems.addAll(this.items);
        }

        this.items = updatedItems;
        assignHeaderIds();
        headerDecoration.invalidateHeaders();

        // Only notify inserted items - no need to refresh everything
        notifyItemRangeInserted(0, insertedCount);

        // Both calls walk the whole list; entries already handled are skipped by the null check in
        // loadCachedImage and by putIfAbsent.
        loadCachedImages();
        indexMessagesById();

        // Scroll to top (newest messages) after adding
        if (this.recyclerView != null && recyclerView.getLayoutManager() != null) {
            recyclerView.post(this::smoothScrollToTopOnBatchAdd);
        }

        return insertedCount;
    }

    private void smoothScrollToTopOnBatchAdd() {
        this.recyclerView.smoothScrollToPosition(0);
    }

    /**
     * Used by setMessages; unlike the other two scroll helpers it jumps without animation, since
     * the whole list is new.
     */
    private void jumpToTop() {
        this.recyclerView.scrollToPosition(0);
    }

    /**
     * Appends a batch of older messages to the bottom of the list for infinite scroll.
     *
     * @param olderMessages The list of older messages to add.
     * @param totalCount    The total number of messages in the chat.
     * @return True if all messages have been loaded (reached the end).
     */
    public boolean appendMessages(List olderMessages, int totalCount) {
        this.items.size();
        // Older messages go to the end because the list is newest first; items must be non-null
        // here.
        this.items.addAll(olderMessages);
        // For example, 40 loaded plus 20 older with totalCount 60 sets reachedEnd to true; with
        // totalCount 80 it stays false.
        this.reachedEnd = this.items.size() == totalCount;

        assignHeaderIds();
        this.headerDecoration.invalidateHeaders();

        notifyDataSetChanged();
        loadCachedImages();
        this.indexMessagesById();
        return this.reachedEnd;
    }

    /**
     * Applies a server reply to a locally created message: each item with the given hash id gets
     * the server id and send info, and only that row is refreshed.
     */
    public void updateMessage(long messageId, int messageHashId,  MessageSendInfo sendInfo) {
        for(int i=0; i < this.items.size(); i++){
            if (((ChatMessage)this.items.get(i)).getHashId() != messageHashId) {
                continue;
            }

            ((ChatMessage)this.items.get(i)).setServerId(messageId);
            ((ChatMessage)this.items.get(i)).setSendInfo(sendInfo);

            ((SimpleItemAnimator) Objects.requireNonNull(this.recyclerView.getItemAnimator())).setSupportsChangeAnimations(false);

            // With change animations turned off just above, this rebind happens in place without
            // the default cross-fade. The item animator must be a SimpleItemAnimator, otherwise
            // the cast or requireNonNull throws.
            this.notifyItemChanged(i);

            // Re-enable change animations after a short delay (500 milliseconds)
            MainThreadHandler.postDelayed(this::enableChangeAnimations, 500);
        }
    }

    /**
     * Posted 500 ms after each matching update; every match schedules its own call, which only
     * sets the flag back to true.
     */
    private void enableChangeAnimations() {
        ((SimpleItemAnimator) Objects.requireNonNull(this.recyclerView.getItemAnimator())).setSupportsChangeAnimations(true);
    }

    /**
     * Decodes the cache file for a message's image id into idDrawableCache if it is not there yet.
     * Image id 0 means no image, and a missing or undecodable file leaves the map unchanged, so
     * bind later retries from disk or downloads.
     */
    private void loadCachedImage(ChatMessage message){

        if (message.getImageId() != 0 && this.idDrawableCache.get(message.getImageId()) == null){
            String imageUrl = getImageCachePath(message.getImageId(), message.getImageTimestamp());
            if (new File(imageUrl).exists()) {
                Drawable imageDrawable = Drawable.createFromPath(imageUrl);
                if (imageDrawable == null) {
                    return;
                }

                this.idDrawableCache.put(message.getImageId(), imageDrawable);
            }
        }
    }

    private void indexMessage(ChatMessage message) {
        this.messagesById.putIfAbsent(message.getHashId(), message);
    }

    /**
     * Holder for the current user's messages. Its click listeners read the message field at click
     * time, so they act on whatever message was bound last.
     */
    private class SentMessageHolder extends RecyclerView.ViewHolder {
        TextView timeText;
        TextView messageText;
        ImageView messageImage;
        ImageView deliveryStatus;
        ChatMessage message;
        CardView cardView;
        View container;

        SentMessageHolder(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.card_chat_message_me);
            container = itemView.findViewById(R.id.layout_chat_container_me);

            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both ids are passed because deleteMessage matches an item by its server id
                    // when that is non-zero, or else by hash id.
                    showOwnMessageMenu(container.getContext(), container, message.getServerId(), message.getHashId());
                }
            });


            messageImage = itemView.findViewById(R.id.text_chat_image_me);
            messageImage.setOnClickListener(v -> {
                // Opens the image only if the downloaded cache file exists; an image shown from a
                // local path opens only once a file for its id is cached.
                String fullImagePath = getImageCachePath(message.getImageId(), message.getImageTimestamp());

                if (new File(fullImagePath).exists()) {
                    SystemHelper.openImage(fullImagePath);
                }
            });

            // A long press on the image opens the same menu, since a plain tap on the image opens
            // the image instead.
            messageImage.setOnLongClickListener(v -> {
                showOwnMessageMenu(container.getContext(), container, message.getServerId(), message.getHashId());
                return true;
            });

            messageText = itemView.findViewById(R.id.text_chat_message_me);
            timeText = itemView.findViewById(R.id.text_chat_time_me);
            deliveryStatus = itemView.findViewById(R.id.text_chat_delivery_status);
        }

        void bind(ChatMessage message) {
            this.message = message;
            // Clearing the tag removes this view's link to any download started for its previous
            // message, so that download's callback will not overwrite this view.
            this.messageImage.setTag(null);
            clearImageAnimation(this.messageImage);

            // Null or empty text hides the text view, leaving an image-only bubble.
            boolean hasText = message.getText() != null && !message.getText().isEmpty();
            UIHelper.showIf(hasText, messageText);
            if (hasText) {
                messageText.setText(message.getText());
            }

            timeText.setText(formatTime(message.getTimestamp()));

            // Bubble colours come from theme attributes, so they follow the active theme; the card
            // is made transparent so the rounded gradient on the container is what shows.
            int[] colors = {
                    ThemeAttrResolver.resolveColor(cardView.getContext(), R.attr.ownMessageBackgroundStart),
                    ThemeAttrResolver.resolveColor(cardView.getContext(), R.attr.ownMessageBackgroundEnd),
            };

            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gd.setCornerRadius(UIHelper.getDimension(R.dimen.messages_radius));

            cardView.setCardBackgroundColor(messageText.getContext().getColor(android.R.color.transparent));
            container.setBackground(gd);

            // Maps each delivery state to an icon and tint; Received and Read share the double
            // tick and differ only in colour.
            switch (message.getDeliveryStatus()) {
                case SendFailed:
                    deliveryStatus.setImageDrawable(ContextCompat.getDrawable(messageText.getContext(), R.drawable.ivc_chat_send_failed));
                    deliveryStatus.setColorFilter(messageText.getContext().getColor(R.color.dark_red));
                    break;
                case Sent:
                    deliveryStatus.setImageDrawable(ContextCompat.getDrawable(messageText.getContext(), R.drawable.ivc_tick_wait));
                    deliveryStatus.setColorFilter(ThemeAttrResolver.resolveColor(messageText.getContext(), R.attr.baseDarkGrayLightGray));
                    break;
                case Delivered:
                    deliveryStatus.setImageDrawable(ContextCompat.getDrawable(messageText.getContext(), R.drawable.ivc_tick));
                    deliveryStatus.setColorFilter(ThemeAttrResolver.resolveColor(messageText.getContext(), R.attr.baseDarkGrayLightGray));
                    break;
                case Received:
                    deliveryStatus.setImageDrawable(ContextCompat.getDrawable(messageText.getContext(), R.drawable.ivc_tick_double));
                    deliveryStatus.setColorFilter(ThemeAttrResolver.resolveColor(messageText.getContext(), R.attr.baseDarkGrayLightGray));
                    break;
                case Read:
                    deliveryStatus.setImageDrawable(ContextCompat.getDrawable(messageText.getContext(), R.drawable.ivc_tick_double));
                    deliveryStatus.setColorFilter(ThemeAttrResolver.resolveColor(messageText.getContext(), R.attr.messageReadStatus));
                    break;
            }

            // Load Image
            if (message.getLocalImagePath() != null) {
                // Cleared first so a recycled view does not briefly show the previous message's
                // image.
                this.messageImage.setImageDrawable(null);
                Drawable cachedDrawable = pathDrawableCache.get(message.getLocalImagePath());
                if (cachedDrawable != null) {
                    UIHelper.show(this.messageImage);
                    this.messageImage.setImageDrawable(cachedDrawable);
                } else {
                    // Decoded once per path and kept in pathDrawableCache; fadeIn runs only on
                    // this first decode, not on cache hits. If decoding fails, the view stays
                    // empty and its visibility is left as it was.
                    Drawable imageDrawable = Drawable.createFromPath(message.getLocalImagePath());
                    if (imageDrawable != null) {
                        pathDrawableCache.put(message.getLocalImagePath(), imageDrawable);
                        UIHelper.show(this.messageImage);
                        this.messageImage.setImageDrawable(imageDrawable);
                        AnimationHelper.fadeIn(imageDrawable);
                    }
                }
            } else {
                // Image id 0 means the message has no image, so the view is hidden.
                if (message.getImageId() == 0) {
                    UIHelper.hide(this.messageImage);
                } else {
                    // Cleared before the lookup, because loadImageIntoView below places a drawable
                    // only into a view whose drawable is null.
                    messageImage.setImageDrawable(null);
                    Drawable cachedDrawable = idDrawableCache.get(message.getImageId());
                    if (cachedDrawable != null) {
                        UIHelper.show(this.messageImage);
                        this.messageImage.setImageDrawable(cachedDrawable);
                    } else {
                        // Try to load from disk cache using the stored image hash
                        if (!loadImageIntoView(this.messageImage, message.getImageId(), message.getImageTimestamp())) {
                            // Image doesn't exist in cache, download it
                            UIHelper.hide(this.messageImage);
                            // showImagePlaceholder makes the view visible again and sizes the
                            // placeholder from the message's stored width and height, so the
                            // bubble has its expected size before the download completes.
                            showImagePlaceholder(this.messageImage, message.getImageWidth(), message.getImageHeight());
                            downloadImage(this.messageImage, message.getImageId(), message.getImageTimestamp());
                        }
                    }
                }
            }
        }
    }

    /**
     * Holder for other users' messages; its bubble menu offers report and block instead of delete,
     * and its image has no long-press handler.
     */
    private class ReceivedMessageHolder extends RecyclerView.ViewHolder {
        TextView timeText, nameText, messageText;
        ImageView profileImage;
        ImageView messageImage;
        View container;
        ChatMessage message;
        CardView cardView;

        ReceivedMessageHolder(View itemView) {
            super(itemView);

            messageText = itemView.findViewById(R.id.text_chat_message);
            timeText = itemView.findViewById(R.id.text_chat_timestamp);
            nameText = itemView.findViewById(R.id.text_chat_user);
            profileImage = itemView.findViewById(R.id.image_chat_profile);
            cardView = itemView.findViewById(R.id.card_chat_message);
            container = itemView.findViewById(R.id.layout_chat_container);

            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the author's user id so the block action knows which user to block.
                    showOtherMessageMenu(container.getContext(), container, message.getServerId(), message.getUserId());
                }
            });


            messageImage = itemView.findViewById(R.id.text_chat_image);
            messageImage.setOnClickListener(v -> {
                String fullImagePath = getImageCachePath(message.getImageId(), message.getImageTimestamp());

                if (new File(fullImagePath).exists()) {
                    SystemHelper.openImage(fullImagePath);
                }
            });
        }

        void bind(ChatMessage message) {
            this.message = message;
            // As in the sent holder, the tag and any placeholder animation are reset because the
            // holder may be reused for another message.
            this.messageImage.setTag(null);
            clearImageAnimation(this.messageImage);
            // Text is set even when empty; unlike the sent bubble, this text view is never hidden.
            messageText.setText(message.getText());
            timeText.setText(formatTime(message.getTimestamp()));
            nameText.setText(message.getUserName());
            int[] colors = {
                    ThemeAttrResolver.resolveColor(cardView.getContext(), R.attr.receiveMessageBackgroundStart),
                    ThemeAttrResolver.resolveColor(cardView.getContext(), R.attr.receiveMessageBackgroundEnd),
            };

            GradientDrawable gd = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    colors
            );

            gd.setCornerRadius(UIHelper.getDimension(R.dimen.messages_radius));

            cardView.setCardBackgroundColor(messageText.getContext().getColor(android.R.color.transparent));
            container.setBackground(gd);


            // Load Image
            if (message.getLocalImagePath() != null) {
                messageImage.setImageDrawable(null);
                Drawable cachedDrawable = pathDrawableCache.get(message.getLocalImagePath());
                if (cachedDrawable != null) {
                    UIHelper.show(this.messageImage);
                    this.messageImage.setImageDrawable(cachedDrawable);
                } else {
                    Drawable imageDrawable = Drawable.createFromPath(message.getLocalImagePath());
                    if (imageDrawable != null) {
                        pathDrawableCache.put(message.getLocalImagePath(), imageDrawable);
                        UIHelper.show(this.messageImage);
                        this.messageImage.setImageDrawable(imageDrawable);
                        AnimationHelper.fadeIn(imageDrawable);
                    }
                }
            } else {
                if (message.getImageId() == 0) {
                    UIHelper.hide(this.messageImage);
                } else {
                    messageImage.setImageDrawable(null);
                    Drawable cachedDrawable = idDrawableCache.get(message.getImageId());
                    if (cachedDrawable != null) {
                        UIHelper.show(this.messageImage);
                        this.messageImage.setImageDrawable(cachedDrawable);
                    } else {
                        // Try to load from disk cache using the stored image hash
                        if (!loadImageIntoView(this.messageImage, message.getImageId(), message.getImageTimestamp())) {
                            // Image doesn't exist in cache, download it
                            UIHelper.hide(this.messageImage);
                            showImagePlaceholder(this.messageImage, message.getImageWidth(), message.getImageHeight());
                            downloadImage(this.messageImage, message.getImageId(), message.getImageTimestamp());
                        }
                    }
                }
            }
        }
    }

    /**
     * Tries the disk cache for an image id and returns true only when the file exists, decodes,
     * and the view has no drawable yet. A decoded drawable is cached either way, so if the view
     * already held a drawable the method returns false and the caller falls back to a download.
     */
    private boolean loadImageIntoView(ImageView imageView, long imageHash, long modificationTime) {
        String savedPath = getImageCachePath(imageHash, modificationTime);
        if (new File(savedPath).exists()) {
            Drawable imageDrawable = Drawable.createFromPath(savedPath);
            if (imageDrawable != null) {
                this.idDrawableCache.put(imageHash, imageDrawable);

                if (imageView.getDrawable() == null) {
                    this.idPathCache.put(imageHash, savedPath);

                    UIHelper.show(imageView);
                    imageView.setImageDrawable(imageDrawable);
                    AnimationHelper.fadeIn(imageDrawable);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tags the view with the target path before starting. The callbacks touch the view only while
     * the tag still equals that path, so a view rebound to another message (bind resets the tag)
     * keeps its new content. The drawable is cached whether or not the view is updated.
     */
    private void downloadImage(ImageView imageView, long imageHash, long modificationTime) {
        String savedPath = getImageCachePath(imageHash, modificationTime);
        imageView.setTag(savedPath);

        // Start downloading from online
        AppProfile.INSTANCE.downloadChatImage(savedPath, imageHash, new AuthService.OnInvokeObserver() {
            @Override
            public void onInvokeSuccess() {
                // Decodes the file written at savedPath; a null result leaves the placeholder
                // animating.
                Drawable imageDrawable = Drawable.createFromPath(savedPath);
                if (imageDrawable != null) {
                    idDrawableCache.put(imageHash, imageDrawable);

                    if (savedPath.equals(imageView.getTag())) {
                        clearImageAnimation(imageView);
                        UIHelper.show(imageView);
                        imageView.setImageDrawable(imageDrawable);
                        AnimationHelper.fadeIn(imageDrawable);
                    }
                }
            }

            @Override
            public void onInvokeFail(AuthService.AuthErrorCode errorCode, String errorMessage) {
                // On failure the placeholder animation is stopped, but the gradient stays in the
                // view.
                if (savedPath.equals(imageView.getTag())) {
                    clearImageAnimation(imageView);
                }
            }
        });
    }

    /**
     * Clears any view animation and cancels the placeholder animator registered for this view; for
     * a view with no entry, only the view animation is cleared.
     */
    private void clearImageAnimation(ImageView holder) {
        holder.setAnimation(null);
        ValueAnimator placeholderAnimator = placeholderAnimators.remove(holder);
        if (placeholderAnimator != null) {
            placeholderAnimator.cancel();
        }
    }

    /**
     * Shows an animated gradient at the expected image size until downloadImage replaces it; any
     * earlier animator for this view is cancelled first, so at most one runs per view.
     */
    private void showImagePlaceholder(ImageView view, int imageWidth, int imageHeight) {
        UIHelper.show(view);
        clearImageAnimation(view);

        // Set a gradient background as a placeholder
        int colorStart = ThemeAttrResolver.resolveColor(view.getContext(), R.attr.msgImageLoadStart);
        int colorEnd = ThemeAttrResolver.resolveColor(view.getContext(), R.attr.msgImageLoadEnd);
        int[] gradientColors = {colorStart, colorEnd};

        GradientDrawable gradient = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                gradientColors
        );
        // Both sizes are converted from dp to pixels so the placeholder drawable takes the image's
        // expected dimensions.
        gradient.setSize((int) SystemHelper.dpToPx(NavApplication.get().getResources(), imageWidth), (int) SystemHelper.dpToPx(NavApplication.get().getResources(), imageHeight)); // Apply retrieved size dynamically

        view.setImageDrawable(gradient);

        // Animate the gradient transition
        ArgbEvaluator argbEvaluator = new ArgbEvaluator();
        // The animated fraction runs from 0 to 1 over 400 ms and back, forever. At 0 the gradient
        // goes start-to-end, at 1 it is reversed, and at 0.5 both stops sit at the midpoint
        // colour, so the placeholder appears to pulse.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(400);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.addUpdateListener(animator1 -> {
            float fractionAnim = animator1.getAnimatedFraction();
            int gradientStart = (int) argbEvaluator.evaluate(fractionAnim, gradientColors[0], gradientColors[1]);
            int gradientEnd = (int) argbEvaluator.evaluate(fractionAnim, gradientColors[1], gradientColors[0]);
            gradient.setColors(new int[]{gradientStart, gradientEnd});
        });
        animator.start();
        // Registered so clearImageAnimation can cancel it; otherwise the infinite animator would
        // keep running after the view is rebound.
        placeholderAnimators.put(view, animator);
    }

    /**
     * Sends a report with the given comment; success shows a toast, and failure shows the error
     * message for the returned code.
     */
    private void reportMessage(long messageId, String comment) {
        AppProfile.INSTANCE.reportChatMessage(messageId, comment, new AuthService.OnInvokeObserver() {
            @Override
            public void onInvokeSuccess() {
                Toast.makeText(NavApplication.get(), R.string.report_sent_successfully, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onInvokeFail(AuthService.AuthErrorCode errorCode, String errorMessage) {
                NetworkHelper.showAuthError(NavApplication.get(), errorCode);
            }
        });
    }

    /**
     * Same pattern as reportMessage, for blocking a user by id.
     */
    private void blockUser(long userId) {
        AppProfile.INSTANCE.blockUser(userId, new AuthService.OnInvokeObserver() {
            @Override
            public void onInvokeSuccess() {
                Toast.makeText(NavApplication.get(), R.string.block_user_successfully, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onInvokeFail(AuthService.AuthErrorCode errorCode, String errorMessage) {
                NetworkHelper.showAuthError(NavApplication.get(), errorCode);
            }
        });
    }

    /**
     * Removes the first item matching the non-zero server id or the hash id and notifies only that
     * row, then requests deletion on the server with the server id. The local removal does not
     * wait for the server's answer, and messagesById is left unchanged.
     */
    private void deleteMessage(long serverId, int hashId) {
        // Find the message by hashId and remove it
        for (int i = 0; i < this.items.size(); i++) {
            if ((serverId != 0 && ((ChatMessage) this.items.get(i)).getServerId() == serverId) || ((ChatMessage) this.items.get(i)).getHashId() == hashId) {
                this.items.remove(i);
                notifyItemRemoved(i);
                break;
            }
        }

        // Call API to delete the message using messageId (serverId)
        AppProfile.INSTANCE.deleteChatMessage(serverId, new AuthService.OnInvokeObserver() {
            @Override
            public void onInvokeSuccess() {
                // Message deleted successfully
                System.out.println("test");
            }

            @Override
            public void onInvokeFail(AuthService.AuthErrorCode errorCode, String errorMessage) {
                NetworkHelper.showAuthError(NavApplication.get(), errorCode);
            }
        });
    }

    /**
     * Delete is handled here; action_edit is reported as consumed without further work, and any
     * other item returns false.
     */
    private boolean onOwnMessageMenuItem(long messageId, int messageHashId, MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_delete) {
            deleteMessage(messageId, messageHashId);
            return true;
        }

        return id == R.id.action_edit;
    }

    /**
     * Report sends an empty comment; block uses the author's user id captured when the menu
     * opened.
     */
    private boolean onOtherMessageMenuItem(long messageId, long userId, MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_report) {
            reportMessage(messageId, "");
            return true;
        }

        if (id == R.id.action_block_user) {
            blockUser(userId);
            return true;
        }

        return false;
    }

    /**
     * Anchored to the bubble and aligned to its end edge.
     */
    private void showOwnMessageMenu(Context context,  View anchor, long messageId, int messageHashId) {
        PopupMenu popup = new PopupMenu(context , anchor, Gravity.END);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.own_chat_message_menu, popup.getMenu());

        popup.setOnMenuItemClickListener((item) -> onOwnMessageMenuItem(messageId, messageHashId, item));

        // Handle dismiss listener if needed
        popup.setOnDismissListener(menu -> {
            // Respond to popup being dismissed.
        });

        try {
            // PopupMenu does not show item icons by default, so reflection reads its private
            // mPopup helper and calls setForceShowIcon(true) on it; if the field or method is not
            // found, the exception is caught and the menu opens without icons.
            Field mPopup = PopupMenu.class.getDeclaredField("mPopup");
            mPopup.setAccessible(true);
            Object menuPopupHelper = mPopup.get(popup);
            Class<?> classPopupHelper = menuPopupHelper.getClass();
            Method setForceIcons = classPopupHelper.getDeclaredMethod("setForceShowIcon", boolean.class);
            setForceIcons.invoke(menuPopupHelper, true);
        } catch (Exception e) {
            // Menu icons are optional; show the menu without them
        }

        // showing popup menu
        popup.show();

    }

    private void showOtherMessageMenu(Context context,  View anchor, long messageId, long userId) {
        PopupMenu popup = new PopupMenu(context , anchor, Gravity.END);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.other_chat_message_menu, popup.getMenu());

        popup.setOnMenuItemClickListener((item) -> onOtherMessageMenuItem(messageId, userId, item));

        // Handle dismiss listener if needed
        popup.setOnDismissListener(menu -> {
            // Respond to popup being dismissed.
        });

        try {
            // Same reflective icon step as in showOwnMessageMenu.
            Field mPopup = PopupMenu.class.getDeclaredField("mPopup");
            mPopup.setAccessible(true);
            Object menuPopupHelper = mPopup.get(popup);

            Class<?> classPopupHelper = menuPopupHelper.getClass();
            Method setForceIcons = classPopupHelper.getDeclaredMethod("setForceShowIcon", boolean.class);
            setForceIcons.invoke(menuPopupHelper, true);
        } catch (Exception e) {
            // Menu icons are optional; show the menu without them
        }

        // showing popup menu
        popup.show();
    }

    /**
     * Concatenates the cache directory, prefix, modification time, image id and a fixed suffix
     * with no separators; for example, time 12 and id 345 give "chatimgcache_1234566" after the
     * cache path, so a new modification time yields a new file name.
     */
    public String getImageCachePath(long imageHash, long modificationTime) {
        return SystemHelper.getCachePath() + "chatimgcache_" + modificationTime + imageHash + "66";
    }

    /**
     * Timestamps are seconds held as double, for example 90.5 becomes 90500 ms before formatting.
     * The result is both the header title and, through its hash, the header id.
     */
    private static String formatDate(double timestamp) {
        // Timestamp is in seconds
        long timestampMillis = (long) (timestamp * 1000);

        // Two-digit day and full month name in the default locale, so header titles follow the
        // device language.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM", Locale.getDefault());
        Date date = new Date(timestampMillis);
        return sdf.format(date);
    }

    /**
     * Same seconds-to-milliseconds conversion as formatDate, used for the time shown in each
     * bubble.
     */
    private static String formatTime(double timestamp) {
        // Timestamp is in seconds
        long timestampMillis = (long) (timestamp * 1000);

        // "HH" is the 24-hour clock (00 to 23), so 13:05 and 01:05 show differently.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        Date date = new Date(timestampMillis);
        return sdf.format(date);
    }
}
