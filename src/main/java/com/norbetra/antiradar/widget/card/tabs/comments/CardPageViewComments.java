/*
 * Shows a comments chat for one captured road object inside a card tab, with paging, polling and
 * sending of text and image messages. inflateContent finds the views and checks authorization.
 * When the user is signed in and nothing is loaded yet, it fetches the last message id and then
 * the first page of 20, which builds the adapter and the endless scroll listener. After that, a
 * main-looper task polls for new messages every 5 seconds while the view is attached, and
 * scrolling up loads older pages. Outgoing messages go into the adapter at once and are tracked by
 * SendMessageState objects, which report status back through onChangeMessageStatus.
 */
package com.norbetra.antiradar.widget.card.tabs.comments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.audio.AudioEngine;
import com.norbetra.antiradar.chat.BaseChatAdapter;
import com.norbetra.antiradar.core.CapturedObject;
import com.norbetra.antiradar.preference.database.ChatImageChooseActivity;
import com.norbetra.antiradar.preference.database.SendMessageState;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.profile.AuthService;
import com.norbetra.antiradar.util.ImagePickerHelper;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.util.SystemHelper;
import com.norbetra.antiradar.util.UIHelper;
import com.norbetra.antiradar.widget.card.tabs.CardPagePagerFragment;
import com.norbetra.antiradar.widget.card.tabs.CardPageTabViewBase;

import java.util.ArrayList;
import java.util.List;

import unnamed.CardEventListener;
import unnamed.CardPageType;
import unnamed.ChatMessage;
import unnamed.ChatObjectType;
import unnamed.EndlessScrollListener;
import unnamed.MessageSendInfo;
import unnamed.MessageState;
import unnamed.UserSession;

/**
 * Serves as observer for three callbacks: send status changes, the media picker result and the
 * caption chooser result. Each picker registers this instance just before it launches.
 */
public class CardPageViewComments extends CardPageTabViewBase implements SendMessageState.ChatChangeMessageStatusObserver, ImagePickerHelper.ImageCaptionPickerObserver, ImagePickerHelper.MediaPickerObserver {
    private RecyclerView commentsList;
    /**
     * Holds the first page of messages, which loadMessages fills in place before the list goes to
     * the adapter. Older pages are appended only while this list is non-empty.
     */
    final List loadedComments = new ArrayList<>();
    private final long objectId;
    /**
     * Id of the newest message, fetched before the first page. It is reset to 0 on each inflate
     * and narrowed to int when older pages are appended.
     */
    private Long lastId;
    private EditText messageInput;
    private View chatBox;
    private TextView summaryView;
    /**
     * Holds the SendMessageState objects for outgoing messages; each one has this page as its
     * status observer.
     */
    List pendingMessages = new ArrayList<>();
    /**
     * Zero-based page number for loadMessages. It is raised before each older-page request and
     * stepped back if that request fails.
     */
    private int pageIndex = 0;
    private boolean loading = false;
    private boolean lastPage = false;
    private BaseChatAdapter chatAdapter;
    private ShimmerFrameLayout shimmerLayout;

    /**
     * Bound to the main looper, so the poll task runs on the UI thread.
     */
    private final Handler handler;
    private final Runnable pollTask;

    /**
     * Set only after the first page is shown. Polling and the fetch in inflateContent both check
     * it.
     */
    private boolean loaded;

    /**
     * These fields are static, so the picked caption and path are shared by all instances. The
     * constructor clears them, and they are cleared again after a successful upload or a failed
     * first load.
     */
    private static String pickedCaption = null;
    private static String pickedImagePath = null;

    public CardPageViewComments(CapturedObject capturedObject, CardEventListener observer) {
        super(CardPageType.COMMENTS, capturedObject, observer);
        this.captionObserver = (caption, filePath) -> {
            CardPageViewComments.this.sendImageMessage(caption, filePath);
        };
        this.handler = new Handler(Looper.getMainLooper());
        this.pollTask = new Runnable() {
            @Override
            public void run() {
                // A closed card or a page the pager has let go polls no more; tryInitialize
                // starts it again.
                if (contentView == null || !contentView.isAttachedToWindow()) return;
                // reschedule
                handler.postDelayed(this, 5000);
                // While attached but before the first page arrives, the task keeps rescheduling
                // itself without loading anything.
                if (!loaded) return;
                pollNewMessages();
            }
        };

        objectId = capturedObject.getObject().getExternalId();
        pickedCaption = null;
        pickedImagePath = null;
    }

    public void startPolling() {
        // Removing pending posts first keeps repeated calls from stacking extra polling chains.
        // The first run is immediate and later runs follow every 5 seconds.
        handler.removeCallbacks(pollTask);
        handler.post(pollTask);
    }

    @Override
    public boolean tryInitialize() {
        // When sign-in is needed, the notice is shown and the method returns before polling
        // starts. Both paths return false.
        if (refreshAuthorization())
            return false;

        // Resets paging to the first page so the scroll listener starts fresh.
        loading = false;
        lastPage = false;
        pageIndex = 0;
        startPolling();

        if (this.detailsObserver != null) {
            this.detailsObserver.onCardPageVisibilityButtonsPanel(false);
        }

        return false;
    }

    private boolean refreshAuthorization() {
        // Before inflateContent has found these views there is nothing to update, so the method
        // reports that no authorization is needed.
        if (this.summaryView == null || this.commentsList == null || this.chatBox == null)
            return false;

        boolean isAuthorizationRequired = !UserSession.isAuthorized();
        if (isAuthorizationRequired) {
            this.summaryView.setText(contentView.getResources().getText(R.string.op_authorization_required));
            UIHelper.showView(this.summaryView);
            UIHelper.hideView(this.commentsList);
            UIHelper.hideView(this.chatBox);
        } else {
            UIHelper.hideView(this.summaryView);
            UIHelper.showView(this.commentsList);
            UIHelper.showView(this.chatBox);
        }

        // A true result tells callers not to load or poll.
        return isAuthorizationRequired;
    }

    private void pickImage() {
        // Only images are offered, and the chosen file comes back through onMediaPicked.
        PickVisualMediaRequest request =
                new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                        .build();

        ImagePickerHelper.setMediaPickerObserver(this);
        ImagePickerHelper.launchMediaPicker(request);
    }

    @Override
    public void onMediaPicked(String filePath) {
        launchImageChooser(filePath);
    }

    private void loadComments() {
        // Load first page
        AppProfile.INSTANCE.loadMessages(loadedComments, objectId,
                ChatObjectType.RoadObject, 0, 20, new AuthService.OnInvokeObserver() {
                    @Override
                    public void onInvokeSuccess() {
                        hideShimmer();
                        chatAdapter = new BaseChatAdapter(activity);
                        final LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
                        // A reverse layout places item 0 at the bottom, as in a chat, so scrolling
                        // up reaches later items in the list.
                        layoutManager.setReverseLayout(true);
                        commentsList.setLayoutManager(layoutManager);
                        commentsList.addOnScrollListener(new EndlessScrollListener(layoutManager) {
                            @Override
                            public boolean isLastPage() {
                                return lastPage;
                            }

                            @Override
                            public boolean isLoading() {
                                return loading;
                            }

                            @Override
                            protected void loadMoreItems() {
                                // loading is set first so the listener does not request another
                                // page while this one is in flight. pageIndex then moves on, for
                                // example from 0 to 1 on the first scroll.
                                loading = true;
                                pageIndex += 1;
                                loadMoreMessages();
                            }
                        });

                        chatAdapter.attachToRecyclerView(commentsList);
                        lastPage = getPosition() == loadedComments.size();
                        commentsList.setAdapter(chatAdapter);

                        // handle initial list
                        chatAdapter.setMessages(loadedComments);

                        // A caption and image picked earlier are sent only now, once the adapter
                        // exists to show them.
                        if (pickedCaption != null || pickedImagePath != null) {
                            sendImageMessage(pickedCaption, pickedImagePath);
                        }

                        // From here on, the poll task starts loading new messages.
                        loaded = true;
                    }

                    @Override
                    public void onInvokeFail(AuthService.AuthErrorCode code, String message) {
                        hideShimmer();
                        // A failed first load drops any picked image instead of keeping it for
                        // later.
                        pickedCaption = null;
                        pickedImagePath = null;
                    }
                });
    }

    private void fetchLastId() {
        // The shimmer runs until the first page has loaded or either request fails.
        showShimmer();
        List ids = new ArrayList<Long>();
        AppProfile.INSTANCE.loadLastMessageId(ids, objectId, ChatObjectType.RoadObject, new AuthService.OnInvokeObserver() {
            @Override
            public void onInvokeSuccess() {
                // With no id returned, lastId keeps its reset value and the first page is still
                // loaded.
                if (!ids.isEmpty()) {
                    lastId = (Long) ids.get(0);
                }
                loadComments();
            }

            @Override
            public void onInvokeFail(AuthService.AuthErrorCode code, String message) {
                // The first page is not requested here and loaded stays false, so polling keeps
                // skipping until inflateContent runs again.
                hideShimmer();
            }
        });
    }

    private void pollNewMessages() {
        // This guards direct calls as well as the poll task, since chatAdapter exists only after
        // the first page.
        if (!loaded) {
            return;
        }

        List messages = new ArrayList<ChatMessage>();
        AppProfile.INSTANCE.loadNewMessages(messages, objectId,
                ChatObjectType.RoadObject, 0, 20, new AuthService.OnInvokeObserver() {
                    @Override
                    public void onInvokeSuccess() {
                        // The sound plays only when at least one new message arrived, not on every
                        // poll.
                        if (!messages.isEmpty()) {
                            chatAdapter.prependMessages(messages);
                            AudioEngine.INSTANCE.playSound(1026);
                        }
                    }

                    @Override
                    public void onInvokeFail(AuthService.AuthErrorCode error, String message) {
                        System.out.println("test");
                    }
                });
    }

    private void onSendClicked(View view) {
        sendTextMessage();
    }

    private void onAttachClicked(View view) {
        pickImage();
    }

    private void loadMoreMessages() {
        List messages = new ArrayList<ChatMessage>();
        AppProfile.INSTANCE.loadMessages(messages, objectId,
                ChatObjectType.RoadObject, pageIndex, 20, new AuthService.OnInvokeObserver() {
                    @Override
                    public void onInvokeSuccess() {
                        // With an empty first page, the fetched messages are dropped and lastPage
                        // keeps its value; only loading is cleared.
                        if (!loadedComments.isEmpty()) {
                            // The adapter decides from the new messages and the last id whether
                            // the end is reached. lastId was set in inflateContent, so it is not
                            // null here.
                            lastPage = chatAdapter.appendMessages(messages, lastId.intValue());
                        }
                        loading = false;
                    }

                    @Override
                    public void onInvokeFail(AuthService.AuthErrorCode error, String message) {
                        // Clearing both flags and stepping pageIndex back lets the next scroll
                        // retry the same page.
                        pageIndex -= 1;
                        lastPage = false;
                        loading = false;
                    }
                });

    }

    private void sendTextMessage() {
        // Empty text, no connection or no list yet: nothing is sent and the input keeps its text.
        if ((messageInput.getText().toString().isEmpty()) || (SystemHelper.isOffline(messageInput.getContext())) || (chatAdapter == null)) {
            return;
        }
        // The message is built in the New state and marked as sent before any network call.
        // Delivery is driven by the SendMessageState that addPendingMessage creates.
        final ChatMessage message = new ChatMessage();
        message.setText(messageInput.getText().toString());
        message.setObjectId(objectId);
        message.setState(MessageState.New);
        message.setObjectType(ChatObjectType.RoadObject);
        message.setSendInfo(MessageSendInfo.Sent);
        message.setUserId(UserSession.getUserId());
        message.setUserName(UserSession.getUserName());
        message.setCreatedTime(SystemHelper.getCurrentTime());
        message.setUpdatedTime(SystemHelper.getCurrentTime());
        message.setLanguage(Setting.getLanguage());

        // The message is shown in the list first, then the input is cleared, then the message is
        // queued.
        chatAdapter.addMessage(message);
        messageInput.setText("");

        addPendingMessage(message);
    }

    private void addPendingMessage(final ChatMessage message) {
        // The state object gets this page as its observer and reports status changes back through
        // onChangeMessageStatus.
        SendMessageState state = new SendMessageState(this, message);
        pendingMessages.add(state);
    }

    private void sendImageMessage(String caption, String filePath) {
        // When offline, nothing is shown and the picked caption and path are left as they are.
        if (SystemHelper.isOffline(messageInput.getContext())) {
            return;
        }
        final ChatMessage message = new ChatMessage();
        message.setText(caption);
        message.setObjectId(objectId);
        message.setState(MessageState.New);
        message.setObjectType(ChatObjectType.RoadObject);
        message.setSendInfo(MessageSendInfo.Sent);
        message.setUserId(UserSession.getUserId());
        message.setUserName(UserSession.getUserName());
        message.setCreatedTime(SystemHelper.getCurrentTime());
        message.setUpdatedTime(SystemHelper.getCurrentTime());
        message.setLanguage(Setting.getLanguage());
        message.setImagePath(filePath);

        // Read only the image dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds makes decodeFile read only the header, so no pixel memory is
        // allocated. A 4000 by 3000 photo yields a width of 4000 and a height of 3000, and a file
        // that cannot be decoded gives -1 for both.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        final int width = options.outWidth;
        final int height = options.outHeight;
        message.setImageWidth(width);
        message.setImageHeight(height);

        // The image message is shown before the upload. It joins the pending queue only when the
        // upload succeeds, whether or not a picture id came back; a failed upload marks it failed.
        chatAdapter.addMessage(message);
        messageInput.setText("");

        final List pictures = new ArrayList<Long>();
        // uploadPicture fills pictures with the picture id once the upload succeeds.
        AppProfile.INSTANCE.uploadPicture(filePath, pictures, new AuthService.OnInvokeObserver() {
            @Override
            public void onInvokeSuccess() {
                if (!pictures.isEmpty()) {
                    message.setPictureId((Long) pictures.get(0));

                    long targetId = objectId;
                    Long pictureId = (Long) pictures.get(0);
                    String imagePath = message.getImagePath();

                    // Copies the local file to the path the adapter gives for this picture id and
                    // object, so the list can show the image from there.
                    SystemHelper.copyFile(imagePath, chatAdapter.getImageCachePath(pictureId, targetId));
                }
                addPendingMessage(message);
                // Clearing the static fields here keeps the same image from being sent again on a
                // later first-page load.
                pickedCaption = null;
                pickedImagePath = null;
            }

            @Override
            public void onInvokeFail(AuthService.AuthErrorCode error, String errorMessage) {
                onChangeMessageStatus(0, message.getLocalId(), MessageSendInfo.SendFailed);
            }
        });
    }

    private void launchImageChooser(String filePath) {
        // A null path stops the flow before the caption screen opens.
        if (filePath == null) {
            return;
        }
        Intent intent = new Intent(NavApplication.get(), ChatImageChooseActivity.class);
        intent.putExtra("file_path", filePath);

        // The observer is registered before launching, so the caption screen's result reaches
        // onImagePicked.
        ImagePickerHelper.setImageCaptionPickerObserver(this);
        ImagePickerHelper.launchImageCaption(intent);
    }

    @Override
    public void onImagePicked(String caption, String filePath) {
        // The pick is only stored here; loadComments sends it after the first page loads.
        pickedCaption = caption;
        pickedImagePath = filePath;
    }

    private final ImagePickerHelper.ImageCaptionPickerObserver captionObserver;

    @Override
    public void onChangeMessageStatus(long messageId, int messageStatus, MessageSendInfo sendInfo) {
        // This needs chatAdapter, which exists only after the first page has loaded.
        chatAdapter.updateMessage(messageId, messageStatus, sendInfo);
    }

    @Override
    public void inflateContent(Activity activity, Fragment fragment, ViewGroup insertToViewGroup, CardPagePagerFragment.CardPageViewDetailsObserver detailsObserver) {
        super.inflateContent(activity, fragment, insertToViewGroup, detailsObserver);

        this.commentsList = contentView.findViewById(R.id.container);

        if (this.detailsObserver != null) {
            this.detailsObserver.onCardPageVisibilityButtonsPanel(false);
        }

        // Reset on each inflate before any fetch; fetchLastId replaces it when an id comes back.
        lastId = (long) 0;
        messageInput = contentView.findViewById(R.id.edit_chat_message);
        chatBox = contentView.findViewById(R.id.layout_chat_box);
        // These three views must be set before the refreshAuthorization call below, which
        // otherwise returns early without checking sign-in.
        summaryView = contentView.findViewById(R.id.summary);

        ImageView buttonChatSend = contentView.findViewById(R.id.button_chat_send);
        buttonChatSend.setOnClickListener(this::onSendClicked);
        buttonChatSend.setColorFilter(activity.getColor(R.color.white));
        ImageView buttonChatAttach = contentView.findViewById(R.id.button_chat_attach);
        buttonChatAttach.setOnClickListener(this::onAttachClicked);

        shimmerLayout = contentView.findViewById(R.id.shimmer_layout);

        // When the user is signed in and nothing is loaded yet, the last id is fetched, and that
        // in turn loads the first page. When a page is already loaded, nothing is fetched again.
        if (!refreshAuthorization()) {
            if (!loaded) {
                fetchLastId();
            }
        }
    }

    private void showShimmer() {
        shimmerLayout.setVisibility(View.VISIBLE);
        shimmerLayout.startShimmer();
    }

    private void hideShimmer() {
        // The shimmer is stopped before it is hidden, so it does not keep animating while out of
        // view.
        shimmerLayout.stopShimmer();
        shimmerLayout.setVisibility(View.GONE);
    }
}
