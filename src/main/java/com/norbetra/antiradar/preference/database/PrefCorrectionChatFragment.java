/*
 * Shows the chat thread attached to one camera correction, identified by objectId and
 * ChatObjectType.Correction, under a header built from the fragment arguments. Loading runs in
 * order: a first request fills totalCount, then page 0 fills the shared messages list and sets
 * loaded. After that, older pages are requested on scroll through pageIndex, loading and
 * lastPageReached, and a main-thread poll every 5 seconds prepends newer messages while the
 * fragment is resumed. Text goes straight into a SendMessageState. A picture goes picker, local
 * copy and compress, ChatImageChooseActivity for a caption, upload, and then the same queue, and
 * status changes come back through onChangeMessageStatus to the adapter.
 */
package com.norbetra.antiradar.preference.database;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.norbetra.antiradar.MainActivity;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.audio.AudioEngine;
import com.norbetra.antiradar.chat.BaseChatAdapter;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.profile.AuthService;
import com.norbetra.antiradar.profile.model.CameraCorrection;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.util.SystemHelper;
import com.norbetra.antiradar.util.UIHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.norbetra.antiradar.common.BackPressListener;
import unnamed.ChatMessage;
import unnamed.ChatObjectType;
import unnamed.EndlessScrollListener;
import unnamed.MessageSendInfo;
import unnamed.MessageStatus;
import unnamed.PrefFragmentBase;
import unnamed.UserSession;

public class PrefCorrectionChatFragment extends PrefFragmentBase implements BackPressListener, SendMessageState.ChatChangeMessageStatusObserver {

    /**
     * Used as the page size for the first page, for each older page and for each poll for new
     * messages.
     */
    private static int pageSize = 20;
    /**
     * Bound to the main looper, so the poll and the adapter updates its callbacks trigger run on
     * the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Polls for new messages every 5 seconds once the first page has loaded
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // The next run is scheduled before the loaded check, so the chain keeps ticking while
            // the first page is still loading and stops only when onPause removes it.
            handler.postDelayed(this, 5000);
            if(!loaded){
                return;
            }
            fetchNewMessages();
        }
    };

    /**
     * Holds one SendMessageState per enqueued message, each built with this fragment as its status
     * observer.
     */
    List pendingSends = new ArrayList<>();

    ActivityResultLauncher galleryLauncher = registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            new ActivityResultCallback<Uri>() {
                @Override
                public void onActivityResult(Uri uri) {
                    System.out.println("test");
                }
            });
    // Registered while the fragment is created; registering later throws IllegalStateException.
    private ActivityResultLauncher pickImageLauncher =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
                    uri -> handleImagePicked(uri)
            );
    /**
     * Receives the caption and file path from ChatImageChooseActivity once openImageChooser has
     * launched it.
     */
    private ActivityResultLauncher chooseImageLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> handleImageChooserResult(result));


    /**
     * PickVisualMedia delivers a null Uri when the user cancels the picker, and then nothing
     * happens.
     */
    private void handleImagePicked(@Nullable Uri uri) {

        if (uri != null) {

            // The original file name is reused for the unique copy name and is also passed to
            // compressImage.
            String fileName = SystemHelper.getFileName(SystemHelper.getPathFromUri(getActivity(), uri));
            // The copy is written to the chat images folder under a unique name.
            String path = SystemHelper.getChatImagesDir() + SystemHelper.getUniqueFileName(fileName);
            try {
                SystemHelper.copyStreamToFile(getActivity().getContentResolver()
                        .openInputStream(uri), path);
                // A null result from SystemHelper.compressImage ends the flow before the chooser opens. An
                // IOException from the copy ends it silently as well.
                if(SystemHelper.compressImage(new File(path), fileName, 100) == null){
                    return;
                }
            } catch (IOException e) {
                return;
            }
            // The chooser receives the path of the local copy, not the content Uri.
            openImageChooser(path);
        }
    }

    private void launchImagePicker() {
        // ImageOnly limits the system picker to images.
        ActivityResultContracts.PickVisualMedia.ImageOnly mediaType =
                ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE;
        PickVisualMediaRequest request = new PickVisualMediaRequest.Builder()
                .setMediaType(mediaType)
                .build();
        pickImageLauncher.launch(request);
    }

    /**
     * Starts at 0 in onViewCreated and is then replaced by the first element loaded by
     * loadLastMessageId. It decides lastPageReached after the first page and is passed as an int
     * to appendMessages.
     */
    private Long totalCount;
    /**
     * Fills the shared messages list with page 0. On success it sets loaded, which lets the poll
     * and fetchNewMessages run.
     */
    private void fetchInitialPage() {
        AppProfile.INSTANCE.loadMessages(messages, objectId, ChatObjectType.Correction, 0, pageSize, new AuthService.OnInvokeObserver(){
            @Override
            public void onInvokeSuccess() {
                hideShimmer();
                adapter.setMessages(messages);
                // The Long is unboxed and compared numerically. With totalCount 20 and 20 messages
                // back, paging stops at once; with 35 and 20, older pages stay loadable.
                lastPageReached = totalCount == messages.size();
                loaded = true;
            }

            @Override
            public void onInvokeFail(AuthService.AuthErrorCode code, String reason) {
                // loaded stays false after a failure, so polls keep being scheduled but never
                // fetch, and the list stays empty.
                hideShimmer();
            }
        });
    }

    private void loadCorrectionIdAndMessages() {
        showShimmer();

        List ids = new ArrayList();
        AppProfile.INSTANCE.loadLastMessageId(ids, objectId, ChatObjectType.Correction, new AuthService.OnInvokeObserver(){
            @Override
            public void onInvokeSuccess() {
                // An empty result keeps the count at 0 and still requests the first page, so
                // loading completes and polling starts.
                if(ids.isEmpty()){
                    fetchInitialPage();
                    return;
                }
                // Only the first element is used, and it is read as a Long; any other type throws
                // ClassCastException.
                totalCount = (Long) ids.get(0);
                fetchInitialPage();
            }

            @Override
            public void onInvokeFail(AuthService.AuthErrorCode code, String reason) {
                hideShimmer();
            }
        });
    }

    private boolean loaded;
    /**
     * The request always starts at offset 0 with pageSize.
     */
    private void fetchNewMessages() {
        if(!loaded){
            return;
        }
        List newMessages = new ArrayList();
        AppProfile.INSTANCE.loadNewMessages(newMessages, objectId, ChatObjectType.Correction, 0, pageSize, new AuthService.OnInvokeObserver(){
            @Override
            public void onInvokeSuccess() {
                if(!newMessages.isEmpty()) {
                    adapter.prependMessages(newMessages);
                    // A sound plays only when at least one new message arrived.
                    AudioEngine.INSTANCE.playSound(1026);
                }
            }

            @Override
            public void onInvokeFail(AuthService.AuthErrorCode code, String reason) {
                // Nothing is retried here; the next scheduled poll, 5 seconds later, requests
                // again.
                System.out.println("test");
            }
        });
    }

    /**
     * Only RESULT_OK sends anything. The caption and path are read from the "resultCaption" and
     * "resultPath" extras that the chooser returns.
     */
    private void handleImageChooserResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            String caption = data.getStringExtra("resultCaption");
            String path = data.getStringExtra("resultPath");
            sendPicture(caption, path);
        } else {
            int resultCode = result.getResultCode();
        }
    }


    private void onSendClick(View v) {
        sendTextMessage();
    }

    private void onAttachClick(View v) {
        launchImagePicker();
    }

    /**
     * The layout is reversed, so position 0 is the bottom row, where the newest message sits.
     */
    private void scrollToTop() {
        messageList.scrollToPosition(0);
    }

    /**
     * The top padding is forced to 0. For example, with a 48px navigation bar and an 800px
     * keyboard the bottom padding is 800, and with the keyboard closed it falls back to 48. The
     * insets are returned unconsumed, so child views still receive them.
     */
    private WindowInsetsCompat applyInsets(View v, WindowInsetsCompat insets) {
        Insets statusInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());

        // Pad left/right from system bars, bottom from either system navigation bar or IME
        int bottomPadding = Math.max(statusInsets.bottom, imeInsets.bottom);

        v.setPadding(
                statusInsets.left,
                0,
                statusInsets.right,
                bottomPadding
        );

        // Scroll to the newest message when the keyboard opens
        boolean isKeyboardVisible = insets.isVisible(WindowInsetsCompat.Type.ime());
        if (isKeyboardVisible
                && messageInput.hasFocus()
                && messageList != null
                && messageList.getLayoutManager() != null) {
            // The scroll is posted so that it runs after the layout pass that applies the new
            // padding.
            messageList.post(() -> scrollToTop());
        }

        return insets;
    }

    private double longitude;
    private double latitude;
    private long objectId;
    private CameraCorrection.CorrectionType correctionType;

    private CameraCorrection.CorrectionStatus correctionStatus;
    private String correctionMessage;
    private String reviewMessage;
    /**
     * Opens MainActivity with a ReloadTracksTask built from longitude then latitude under
     * "show_on_map", without a transition animation.
     */
    private void onLocationClick(View v) {
        Intent data = new Intent(getActivity(), MainActivity.class);
        data.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        data.putExtra("show_on_map", new MainActivity.ReloadTracksTask(longitude, latitude));
        getActivity().startActivity(data);
        // A host that is already MainActivity stays alive; any other host activity is finished
        // after the start.
        if(!(getActivity() instanceof  MainActivity)) {
            getActivity().finish();
        }
    }

    private RecyclerView messageList;
    private EditText messageInput;

    private BaseChatAdapter adapter;
    private ShimmerFrameLayout shimmerLayout;

    /**
     * This is the same list instance handed to the adapter by fetchInitialPage and filled by
     * loadMessages.
     */
    final List messages = new ArrayList();

    /**
     * The scroll listener increments this before each request, so page 0 comes from
     * fetchInitialPage and the first scroll asks for page 1.
     */
    private int pageIndex = 0;
    /**
     * Set true by the scroll listener and cleared in both callbacks, so EndlessScrollListener does
     * not request a second page while one is in flight.
     */
    private boolean loading = false;
    private boolean lastPageReached = false;

    /**
     * Loads page pageIndex into a fresh list.
     */
    private void loadOlderMessages() {
        List newMessages = new ArrayList();
        AppProfile.INSTANCE.loadMessages(newMessages, objectId, ChatObjectType.Correction, pageIndex, pageSize, new AuthService.OnInvokeObserver(){
            @Override
            public void onInvokeSuccess() {
                if (!messages.isEmpty()) {
                    // appendMessages returns whether the end was reached, given the total count.
                    // When the first page came back empty, nothing is appended and only the
                    // loading flag is cleared.
                    lastPageReached = adapter.appendMessages(newMessages, totalCount.intValue());
                }
                loading = false;
            }

            @Override
            public void onInvokeFail(AuthService.AuthErrorCode code, String reason) {
                // On failure, paging stays open so a later scroll can request again. The
                // incremented pageIndex is rolled back so the same page is requested.
                pageIndex--;
                lastPageReached = false;
                loading = false;
            }
        });
    }

    /**
     * An empty input is ignored, but whitespace-only text is not empty and is sent.
     */
    private void sendTextMessage() {
        if (messageInput.getText().toString().isEmpty()) {
            return;
        }

        Context context = messageInput.getContext();
        // When SystemHelper.isOffline returns true for the context, nothing is sent and the typed text is
        // kept.
        if (SystemHelper.isOffline(context)) {
            return;
        }

        ChatMessage outbound = new ChatMessage();
        outbound.setText(messageInput.getText().toString());
        outbound.setObjectId(objectId);
        outbound.setStatus(MessageStatus.New);
        outbound.setObjectType(ChatObjectType.Correction);
        outbound.setSendInfo(MessageSendInfo.Sent);
        outbound.setAuthorId(UserSession.getUserId());
        outbound.setAuthorName(UserSession.getUserName());
        outbound.setDeviceId(SystemHelper.getDeviceId());
        // The device id is used for both the device id and the device token.
        outbound.setDeviceToken(SystemHelper.getDeviceId());
        outbound.setAppVersion(Setting.getSettingValue());
        // The message is shown and the input cleared before the send is queued, so the user sees
        // it at once.
        adapter.addMessage(outbound);
        messageInput.setText("");
        enqueueMessage(outbound);
    }

    private void enqueueMessage(ChatMessage msg) {
        pendingSends.add(new SendMessageState(this, msg));
    }

    /**
     * The adapter is created once and then reused, so later calls return the same instance that
     * onViewCreated attaches.
     */
    @Override
    protected RecyclerView.Adapter createAdapter() {
        if (adapter == null) {
            adapter = new BaseChatAdapter(getContext());
        }
        return adapter;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.frg_pref_correction_chat;
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    /**
     * Offline, nothing is sent, and the copied image stays in the chat images folder.
     */
    private void sendPicture(String caption, String path) {


        if (SystemHelper.isOffline(messageInput.getContext())) {
            return;
        }

        ChatMessage outbound = new ChatMessage();
        outbound.setText(caption);
        outbound.setObjectId(objectId);
        outbound.setStatus(MessageStatus.New);
        outbound.setObjectType(ChatObjectType.Correction);
        outbound.setSendInfo(MessageSendInfo.Sent);
        outbound.setAuthorId(UserSession.getUserId());
        outbound.setAuthorName(UserSession.getUserName());
        outbound.setDeviceId(SystemHelper.getDeviceId());
        outbound.setDeviceToken(SystemHelper.getDeviceId());
        outbound.setAppVersion(Setting.getSettingValue());
        outbound.setFilePath(path);
        System.out.println(path);

        // Read only the image dimensions
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, decodeFile allocates no pixels and returns null; only
        // outWidth and outHeight are filled, and they stay -1 if the file cannot be decoded.
        BitmapFactory.decodeFile(path, o);
        outbound.setImageWidth(o.outWidth);
        outbound.setImageHeight(o.outHeight);

        adapter.addMessage(outbound);
        // The input is cleared even though the caption came from the chooser and not from the
        // input field.
        messageInput.setText("");

        List pictureId = new ArrayList();
        // The picture is uploaded before the message is enqueued. If the upload fails, the message
        // is marked as failed.
        AppProfile.INSTANCE.uploadChatPicture(path, pictureId, new AuthService.OnInvokeObserver() {
            @Override
            public void onInvokeSuccess() {
                // An empty result still enqueues the message, just without a picture id or a
                // cached copy.
                if(!pictureId.isEmpty()) {
                    outbound.setPictureId((Long) pictureId.get(0));
                    String picturePath = adapter.getImageCachePath((Long) pictureId.get(0), objectId);
                    // The local file is copied to the adapter's cache path for this picture id and
                    // objectId.
                    SystemHelper.copyFile(outbound.getFilePath(), picturePath);
                }
                enqueueMessage(outbound);
            }

            @Override
            public void onInvokeFail(AuthService.AuthErrorCode code, String reason) {
                onChangeMessageStatus(0, outbound.getLocalId(), MessageSendInfo.SendFailed);
            }
        });
    }

    /**
     * Passes the local image path to ChatImageChooseActivity under "file_path".
     */
    private void openImageChooser(String path) {

        Intent data = new Intent(getActivity(), ChatImageChooseActivity.class);
        data.putExtra("file_path", path);
        chooseImageLauncher.launch(data);
    }

    private void showShimmer() {
        shimmerLayout.setVisibility(View.VISIBLE);
        shimmerLayout.startShimmer();
    }

    private void hideShimmer() {
        shimmerLayout.stopShimmer();
        shimmerLayout.setVisibility(View.GONE);
    }

    /**
     * Called by SendMessageState as the observer callback; it forwards the id, status and send
     * info to the adapter.
     */
    @Override
    public void onChangeMessageStatus(long id, int status, MessageSendInfo info) {
        adapter.updateMessage(id, status, info);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the callbacks stops the poll chain while the fragment is not visible.
        handler.removeCallbacks(pollRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        restartPolling();
    }

    /**
     * Removing callbacks before posting keeps at most one poll chain queued. The first run happens
     * immediately, but until loaded is set it only reschedules itself.
     */
    public void restartPolling() {
        handler.removeCallbacks(pollRunnable);
        handler.post(pollRunnable);
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        Bundle b = getArguments();
        if(b != null) {
            objectId = b.getLong(PrefOwnCorrectionsFragment.objectIdKey);
            longitude = b.getDouble("LON");
            latitude = b.getDouble("LAT");
            // valueOf needs the exact constant name. A missing key throws NullPointerException,
            // and an unknown name throws IllegalArgumentException.
            correctionType = CameraCorrection.CorrectionType.valueOf(b.getString("CORRECTION_TYPE"));
            correctionStatus = CameraCorrection.CorrectionStatus.valueOf(b.getString("CORRECTION_STATUS"));
            correctionMessage = b.getString("CORRECTION");
            reviewMessage = b.getString("REVIEW");
        }
        // Set before loading starts, so the comparison in fetchInitialPage has a value even when
        // loadLastMessageId returns nothing.
        totalCount = 0L;
        messageList = v.findViewById(R.id.recycler);

        LinearLayoutManager lm = new LinearLayoutManager(getActivity());
        // The reversed layout places item 0 at the bottom, as a chat shows its newest entry.
        lm.setReverseLayout(true);
        lm.setStackFromEnd(false);
        messageList.setLayoutManager(lm);

        // This listener drives paging through the isLastPage and isLoading answers and
        // loadMoreItems.
        messageList.addOnScrollListener(new EndlessScrollListener(lm){

            @Override
            public boolean isLastPage() {
                return lastPageReached;
            }

            @Override
            public boolean isLoading() {
                return loading;
            }

            @Override
            protected void loadMoreItems() {
                loading = true;

                pageIndex++;
                loadOlderMessages();
            }
        });
        adapter.attachToRecyclerView(messageList);

        messageInput = v.findViewById(R.id.edit_chat_message);
        ImageView sendButton = v.findViewById(R.id.button_chat_send);
        sendButton.setOnClickListener(view -> onSendClick(view));
        sendButton.setColorFilter(getActivity().getColor(R.color.white));

        ImageView attachButton = v.findViewById(R.id.button_chat_attach);
        attachButton.setOnClickListener(view -> onAttachClick(view));

        shimmerLayout = v.findViewById(R.id.shimmer_layout);
        // This runs after shimmerLayout is found, because showShimmer uses it right away.
        loadCorrectionIdAndMessages();

        ViewCompat.setOnApplyWindowInsetsListener(v, (view, insets) ->
                applyInsets(view, insets)
        );
        TextView status = v.findViewById(R.id.status);
        ImageView type = v.findViewById(R.id.correction_type);
        TextView review = v.findViewById(R.id.review);
        TextView correction = v.findViewById(R.id.correction);
        View frameReview = v.findViewById(R.id.frame_review);
        View frameCorrection = v.findViewById(R.id.frame_correction);

        ImageView location = v.findViewById(R.id.location);
        location.setOnClickListener(view -> onLocationClick(view));

        // A null status, or any status outside these four, keeps the text from the layout.
        if(correctionStatus == CameraCorrection.CorrectionStatus.Accepted){
            status.setText(R.string.correction_status_accepted);
        }
        else if(correctionStatus == CameraCorrection.CorrectionStatus.Rejected){
            status.setText(R.string.correction_status_rejected);
        }
        else if(correctionStatus == CameraCorrection.CorrectionStatus.Duplicate){
            status.setText(R.string.correction_status_duplicate);
        }
        else if(correctionStatus == CameraCorrection.CorrectionStatus.InReview){
            status.setText(R.string.correction_status_in_review);
        }

        // NewCamera shows the ivc_new icon, and every other type shows the pencil icon.
        if(correctionType != null){
            type.setImageDrawable(AppCompatResources.getDrawable(v.getContext(),
                    (correctionType == CameraCorrection.CorrectionType.NewCamera?
                            R.drawable.ivc_new : R.drawable.ivc_pencil)));
        }
        // A null or empty message hides its frame instead of setting any text.
        if(correctionMessage != null && !correctionMessage.isEmpty()) {
            // The text is the localized label, then ": ", then the user's correction message.
            correction.setText(v.getContext().getString(R.string.correction_your_message) + ": " + correctionMessage);
        }
        else{
            UIHelper.hide(frameCorrection);
        }
        if(reviewMessage != null && !reviewMessage.isEmpty()) {
            review.setText(v.getContext().getString(R.string.correction_review_message) + ": " + reviewMessage);
        }
        else{
            UIHelper.hide(frameReview);
        }
    }

}
