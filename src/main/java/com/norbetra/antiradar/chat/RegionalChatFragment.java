/*
 * Shows a regional chat. On view creation it resolves the region, either from static fields kept
 * from an earlier instance or by asking the server with the navigation engine's current regional
 * position. It then fetches the newest message id and the first 20 messages behind a shimmer
 * placeholder. Once that first page is in, a main-thread Handler polls every 5 seconds for new
 * messages while the fragment is resumed, and an endless scroll listener pages in older ones
 * through pageOffset, isLoading and isLastPage. Outgoing text and image messages appear in the
 * adapter at once and are then handed to SendMessageState objects, which report status back
 * through onChangeMessageStatus.
 */
package com.norbetra.antiradar.chat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.norbetra.antiradar.MainMap;
import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.audio.AudioEngine;
import com.norbetra.antiradar.core.RegionalStatId;
import com.norbetra.antiradar.preference.database.ChatImageChooseActivity;
import com.norbetra.antiradar.preference.database.SendMessageState;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.profile.AuthService;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.util.SystemHelper;
import com.norbetra.antiradar.util.UIHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import nl.dionsegijn.konfetti.core.Party;
import nl.dionsegijn.konfetti.xml.KonfettiView;

import unnamed.RegionRequest;
import unnamed.RegionResponse;
import unnamed.PrefFragmentBase;
import unnamed.EndlessScrollListener;
import unnamed.RegionType;
import com.norbetra.antiradar.common.BackPressListener;
import unnamed.MessageStatus;
import unnamed.ChatSource;
import unnamed.ThemeAttrResolver;
import unnamed.ChatMessage;
import unnamed.MessageSendInfo;
import unnamed.UserSession;

/**
 * Экран регионального чата с опросом новых сообщений.
 */
public class RegionalChatFragment extends PrefFragmentBase implements BackPressListener, SendMessageState.ChatChangeMessageStatusObserver {
    Party confettiParty;
    KonfettiView konfettiView;
    /** Интервал опроса новых сообщений, мс. */
    private static final long POLL_INTERVAL_GOOD = 5000L;
    /**
     * Static, so the resolved region outlives this fragment instance; a later instance that finds
     * both fields set skips the server lookup in onViewCreated.
     */
    private static long regionId;
    private static String regionName;
    /**
     * Bound to the main looper, so pollRunnable, and with it each loadNewMessages call, runs on
     * the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself before the guard, so the 5-second loop keeps ticking while the
            // first load is still pending; removeCallbacks in onPause stops it.
            handler.postDelayed(this, POLL_INTERVAL_GOOD);
            if (!initialLoadDone) {
                return;
            }
            loadNewMessages();
        }
    };
    /**
     * Set only after the first page is in the adapter; both the poll runnable and loadNewMessages
     * test it, so new messages are never prepended before that page.
     */
    private boolean initialLoadDone;

    private RecyclerView recyclerView;
    private EditText messageInput;
    private BaseChatAdapter adapter;
    private ShimmerFrameLayout shimmerLayout;
    private TextView descriptionView;
    /**
     * Newest message id as reported by the server; reset to 0 in onViewCreated and left at 0 when
     * the server returns no id.
     */
    private Long lastMessageId;
    /**
     * Filled in place by the initial getChatMessages call and then given to the adapter;
     * loadOlderMessages only checks whether it is empty.
     */
    final List<ChatMessage> messages = new ArrayList<>();

    private ActivityResultLauncher pickImageLauncher;
    private ActivityResultLauncher chooseImageLauncher;

    /**
     * The uri is null when the user leaves the picker without choosing. The picked content is
     * copied into the chat images directory under a unique name and then compressed; a null from
     * compressImage or an IOException ends the flow silently, otherwise the saved path goes on to
     * the caption screen.
     */
    private void handlePickedImage(Uri uri) {
        if (uri != null) {
            String fileName = SystemHelper.getFileName(SystemHelper.getPathFromUri(getActivity(), uri));
            String savedFilePath = SystemHelper.getChatImagesDir() + SystemHelper.getUniqueFileName(fileName);

            try {
                InputStream stream = getActivity().getContentResolver().openInputStream(uri);
                SystemHelper.copyStream(stream, savedFilePath);
                if (SystemHelper.compressImage(new File(savedFilePath), fileName, 100) == null) {
                    return;
                }
            } catch (IOException e) {
                return;
            }
            openImageChooser(savedFilePath);
        }
    }

    private void launchImagePicker() {
        PickVisualMediaRequest request = new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build();
        pickImageLauncher.launch(request);
    }

    private void finishActivityWithTransition() {
        getActivity().finish();
        getActivity().overridePendingTransition(R.anim.hold, R.anim.slide_out_to_left);
    }

    /**
     * Day background, using the warm variant when the native engine reports warm colors.
     */
    private int getBackgroundColor() {
        if (MainMap.nativeIsWarmColors()) {
            return ContextCompat.getColor(getContext(), R.color.bgMenuMainWarm);
        } else {
            return ContextCompat.getColor(getContext(), R.color.bgMenuMain);
        }
    }

    private void loadInitialMessages() {
        // First page: offset 0, 20 messages, written into the shared messages list.
        AppProfile.INSTANCE.getChatMessages(messages, regionId, ChatSource.RegionalChat, 0, 20, new AuthService.OnInvokeObserver() {
            @Override
            public void onInvokeFail(AuthService.AuthErrorCode errorCode, String errorMessage) {
                hideLoadingShimmer();
            }

            @Override
            public void onInvokeSuccess() {
                hideLoadingShimmer();
                adapter.setMessages(messages);
                // Marks the last page when the newest id equals the count loaded, e.g. id 12 with
                // 12 messages gives true and the scroll listener stops paging; with lastMessageId
                // still 0, only an empty result gives true.
                isLastPage = lastMessageId == messages.size();
                initialLoadDone = true;
            }
        });
    }

    /**
     * Shows the shimmer, then asks for the newest message id; the initial load runs whether or not
     * an id comes back, so the shimmer is hidden either by a loadInitialMessages callback or by
     * the failure branch here.
     */
    private void fetchLastMessageId() {
        showLoadingShimmer();
        List<Long> ids = new ArrayList<>();
        AppProfile.INSTANCE.getLastChatMessageId(ids, regionId, ChatSource.RegionalChat, new AuthService.OnInvokeObserver() {
            @Override
            public void onInvokeFail(AuthService.AuthErrorCode errorCode, String errorMessage) {
                hideLoadingShimmer();
            }

            @Override
            public void onInvokeSuccess() {
                if (ids.isEmpty()) {
                    loadInitialMessages();
                    return;
                }
                lastMessageId = ids.get(0);
                loadInitialMessages();
            }
        });
    }

    /**
     * Загружает новые сообщения и добавляет их в начало списка.
     */
    private void loadNewMessages() {
        if (!initialLoadDone) {
            return;
        }

        List<ChatMessage> newMessages = new ArrayList<>();
        // Polls with offset 0 and count 20; on failure nothing changes and the next tick simply
        // tries again.
        AppProfile.INSTANCE.getNewChatMessages(newMessages, regionId, ChatSource.RegionalChat, 0, 20, new AuthService.OnInvokeObserver() {
            @Override
            public void onInvokeFail(AuthService.AuthErrorCode errorCode, String errorMessage) {
                System.out.println("test");
            }

            @Override
            public void onInvokeSuccess() {
                // The sound plays only when at least one new message arrived.
                if (newMessages.isEmpty()) {
                    return;
                }
                adapter.prependMessages(newMessages);
                AudioEngine.INSTANCE.playSound(1026);
            }
        });
    }

    private int getNightBackgroundColor() {
        if (MainMap.nativeIsWarmColors()) {
            return ContextCompat.getColor(getContext(), R.color.bgMenuMainWarmNight);
        } else {
            return ContextCompat.getColor(getContext(), R.color.bgMenuMainNight);
        }
    }

    /**
     * Asks the server which chat region covers the given point. A non-empty name is sent as a city
     * request, while an empty one leaves the type null. On success with a non-zero id, both static
     * fields are filled and loading starts; a zero id or a failure leaves no messages loaded and
     * polling idle, since initialLoadDone stays false.
     */
    private void requestRegionInfo(double longitude, double latitude, String regionName) {
        RegionRequest request = new RegionRequest();
        request.setLongitude(longitude);
        request.setLatitude(latitude);
        request.setRegionName(regionName);
        request.setRegionType(TextUtils.isEmpty(regionName) ? null : RegionType.REGION_CITY);
        RegionResponse response = new RegionResponse();
        AppProfile.INSTANCE.getChatRegion(response, request, new AuthService.OnInvokeObserver() {
            @Override
            public void onInvokeFail(AuthService.AuthErrorCode errorCode, String errorMessage) {
            }

            @Override
            public void onInvokeSuccess() {
                if (response.getRegionId() != 0) {
                    regionId = response.getRegionId();
                    // The parameter shadows the static field, hence the qualified name. A city
                    // answer keeps the name that was sent, and any other type takes the server's
                    // name, or an empty string when it has none.
                    RegionalChatFragment.regionName = null;
                    if (response.getRegionType() == RegionType.REGION_CITY) {
                        RegionalChatFragment.regionName = regionName;
                    } else {
                        RegionalChatFragment.regionName = !TextUtils.isEmpty(response.getRegionName()) ? response.getRegionName() : "";
                    }

                    // Exceptions are swallowed here; for example, getString throws
                    // IllegalStateException when the fragment is no longer attached by the time
                    // the reply arrives, and then no load starts.
                    try {
                        descriptionView.setText(getString(R.string.regional_chat_description, RegionalChatFragment.regionName));
                        fetchLastMessageId();
                    } catch (Exception ex) {
                    }
                }
            }
        });
    }

    /**
     * Reads the caption and the final image path from the chooser's result extras; any other
     * result code sends nothing.
     */
    private void handleImageChooserResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent resultIntent = result.getData();
            String caption = resultIntent.getStringExtra("resultCaption");
            String imagePath = resultIntent.getStringExtra("resultPath");
            sendImageMessage(caption, imagePath);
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

    private void scrollToTop() {
        recyclerView.scrollToPosition(0);
    }

    /**
     * Bottom padding is the larger of the system bar and keyboard insets, e.g. a 48 px nav bar and
     * an 800 px keyboard give 800, which keeps the input above the keyboard; the top padding stays
     * 0.
     */
    private WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
        int padding = Math.max(systemBars.bottom, ime.bottom);
        v.setPadding(systemBars.left, 0, systemBars.right, padding);

        // When the keyboard opens while the input has focus, position 0 is brought into view after
        // the next layout pass; with the reversed layout that is the bottom of the list.
        if (insets.isVisible(WindowInsetsCompat.Type.ime()) && messageInput.hasFocus()) {
            if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                recyclerView.post(() ->
                {
                    scrollToTop();
                });
            }
        }
        // Returned unconsumed so child views still receive the insets.
        return insets;
    }

    /**
     * Requests 20 messages at pageOffset, which loadMoreItems has already advanced; isLoading is
     * cleared in both callbacks so paging can resume.
     */
    private void loadOlderMessages() {
        List<ChatMessage> olderMessages = new ArrayList<>();
        AppProfile.INSTANCE.getChatMessages(olderMessages, regionId, ChatSource.RegionalChat, pageOffset, 20, new AuthService.OnInvokeObserver() {
            @Override
            public void onInvokeFail(AuthService.AuthErrorCode errorCode, String errorMessage) {
                // Clearing isLoading lets the scroll listener request more again. pageOffset is
                // stepped back so the same page is requested again.
                pageOffset -= 1;
                isLastPage = false;
                isLoading = false;
            }

            @Override
            public void onInvokeSuccess() {
                // Appending is skipped when the first load brought nothing; otherwise the
                // adapter's return value, given the newest id, decides whether paging stops.
                if (!messages.isEmpty()) {
                    isLastPage = adapter.appendMessages(olderMessages, lastMessageId.intValue());
                }
                isLoading = false;
            }
        });
    }


    /**
     * Empty input or no connectivity returns without feedback, and in the offline case the typed
     * text stays in the field.
     */
    private void sendTextMessage() {
        if (messageInput.getText().toString().isEmpty()) {
            return;
        }

        if (SystemHelper.isOffline(getContext())) {
            return;
        }

        ChatMessage message = new ChatMessage();
        message.setText(messageInput.getText().toString());
        message.setRegionalId(regionId);
        message.setStatus(MessageStatus.New);
        message.setSource(ChatSource.RegionalChat);
        message.setSendInfo(MessageSendInfo.Sent);
        message.setAuthorId(UserSession.getUserId());
        message.setAuthorName(UserSession.getUserName());
        message.setDeviceId(SystemHelper.getDeviceId());
        message.setDeviceToken(SystemHelper.getDeviceId());
        message.setAppVersion(Setting.getSettingValue());

        // The message is shown before any network call; its delivery state is later updated
        // through onChangeMessageStatus.
        adapter.addMessage(message);
        messageInput.setText("");
        addPendingSend(message);
    }

    /**
     * Holds each SendMessageState created here; each one gets this fragment as its observer, so
     * status updates reach the adapter through onChangeMessageStatus.
     */
    List pendingSends = new ArrayList<SendMessageState>();

    private void addPendingSend(ChatMessage message) {
        SendMessageState sendMessageState = new SendMessageState(this, message);
        pendingSends.add(sendMessageState);
    }

    /**
     * Builds the message much like sendTextMessage, but uploads the picture first and queues the
     * send only after the upload succeeds.
     */
    private void sendImageMessage(String text, String localImagePath) {
        if (SystemHelper.isOffline(getContext())) {
            return;
        }

        ChatMessage message = new ChatMessage();
        message.setText(text);
        message.setRegionalId(regionId);
        message.setStatus(MessageStatus.New);
        message.setSource(ChatSource.RegionalChat);
        message.setSendInfo(MessageSendInfo.Sent);
        message.setAuthorId(UserSession.getUserId());
        message.setAuthorName(UserSession.getUserName());
        message.setDeviceId(SystemHelper.getDeviceId());
        message.setDeviceToken(SystemHelper.getDeviceId());
        message.setAppVersion(Setting.getSettingValue());
        message.setFilePath(localImagePath);

        System.out.println(localImagePath);
        // inJustDecodeBounds reads only the image size without allocating a bitmap; if the file
        // cannot be decoded, outWidth and outHeight are -1.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(localImagePath, opts);

        message.setImageWidth(opts.outWidth);
        message.setImageHeight(opts.outHeight);

        adapter.addMessage(message);
        // Clears the text field as well, although the caption came from the chooser screen.
        messageInput.setText("");
        List picturesId = new ArrayList<Long>();
        AppProfile.INSTANCE.uploadChatPicture(localImagePath, picturesId, new AuthService.OnInvokeObserver() {
            @Override
            public void onInvokeFail(AuthService.AuthErrorCode errorCode, String errorMessage) {
                // An upload failure marks the already shown message as SendFailed, and no
                // SendMessageState is created for it.
                onChangeMessageStatus(0, message.getLocalId(), MessageSendInfo.SendFailed);
            }

            @Override
            public void onInvokeSuccess() {
                // When the server returns an id, the local file is copied to the adapter's cache
                // path for that picture and region; with no id the message is still queued, but
                // without a picture id.
                if (!picturesId.isEmpty()) {
                    message.setPictureId((Long) picturesId.get(0));
                    SystemHelper.copyFile(message.getFilePath(), adapter.getImageCachePath((Long) picturesId.get(0), regionId));
                }
                addPendingSend(message);
            }
        });
    }


    /**
     * Opens the caption screen with the saved image; its result comes back through
     * handleImageChooserResult.
     */
    private void openImageChooser(String localImagePath) {
        Intent intent = new Intent(getActivity(), ChatImageChooseActivity.class);
        intent.putExtra("file_path", localImagePath);
        chooseImageLauncher.launch(intent);
    }


    private void showLoadingShimmer() {
        shimmerLayout.setVisibility(View.VISIBLE);
        shimmerLayout.startShimmer();
    }

    private void onCloseClick(View view) {
        finishActivityWithTransition();
    }

    private void hideLoadingShimmer() {
        shimmerLayout.stopShimmer();
        shimmerLayout.setVisibility(View.GONE);
    }

    public void startPolling() {
        // Removing first keeps a single pending callback, so repeated calls never start two poll
        // loops; post runs the first tick at once rather than after 5 seconds.
        handler.removeCallbacks(pollRunnable);
        handler.post(pollRunnable);
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // Created once and reused; onViewCreated calls attachToRecyclerView on this field, which
        // is assigned nowhere else.
        if (adapter == null) {
            adapter = new BaseChatAdapter(getContext());
        }
        return adapter;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.frg_regional_chat;
    }

    @Override
    public boolean onBackPressed() {
        // Reports the back press as handled in every case; the close button is what finishes the
        // activity.
        return true;
    }

    @Override
    public void onChangeMessageStatus(long messageId, int udpStatus, MessageSendInfo messageSendInfo) {
        // Forwards status changes, both from SendMessageState and from a failed picture upload, to
        // the adapter.
        adapter.updateMessage(messageId, udpStatus, messageSendInfo);
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(pollRunnable); // остановка опроса
    }

    @Override
    public void onResume() {
        super.onResume();
        startPolling(); // возобновление
    }

    /**
     * Paging state shared with the scroll listener: pageOffset counts requested older pages,
     * isLoading blocks overlapping requests, and isLastPage stops further ones.
     */
    private int pageOffset = 0;
    private boolean isLoading = false;
    private boolean isLastPage = false;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        konfettiView = view.findViewById(R.id.konfettiView);
        int backColor;
        String theme = ThemeAttrResolver.getCurrentThemeName(getContext());

        // A night theme follows the engine's day/night flag, a warm theme uses the day color, and
        // any other theme uses the night color.
        if (ThemeAttrResolver.isNightTheme(getContext(), theme)) {

            if (NavigationEngine.nativeIsNight()) {
                backColor = getNightBackgroundColor();
            } else {
                backColor = getBackgroundColor();
            }
        } else if (ThemeAttrResolver.isWarmTheme(getContext(), theme)) {
            backColor = getBackgroundColor();
        } else {
            backColor = getNightBackgroundColor();
        }
        UIHelper.setupKonfetti(getContext(), konfettiView, confettiParty);
        konfettiView.setBackgroundColor(backColor);

        ImageView closeButton = view.findViewById(R.id.close);
        closeButton.setOnClickListener(this::onCloseClick);
        // Both launchers are registered here, so the attach button and the caption screen only
        // work after this has run.
        pickImageLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> handlePickedImage(uri));
        chooseImageLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::handleImageChooserResult);

        // Reset before any load so that the comparison in loadInitialMessages and intValue in
        // loadOlderMessages never see null.
        lastMessageId = 0L;

        recyclerView = view.findViewById(R.id.recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // The reversed layout puts adapter position 0 at the bottom, with later positions stacked
        // above it.
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public boolean isLastPage() {
                return isLastPage;
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }

            @Override
            protected void loadMoreItems() {
                // isLoading is set before the request so the listener does not fire again while it
                // runs; the callbacks in loadOlderMessages clear it.
                isLoading = true;
                pageOffset += 1;
                loadOlderMessages();
            }
        });

        // Set up RecyclerView
        adapter.attachToRecyclerView(recyclerView);

        // Send button
        messageInput = view.findViewById(R.id.edit_chat_message);
        ImageView sendButton = view.findViewById(R.id.button_chat_send);

        sendButton.setOnClickListener(this::onSendClick);
        sendButton.setColorFilter(getActivity().getColor(R.color.white));

        // Attach button
        ImageView attachButton = view.findViewById(R.id.button_chat_attach);
        attachButton.setOnClickListener(this::onAttachClick);

        shimmerLayout = view.findViewById(R.id.shimmer_layout);

        // Apply window insets to prevent keyboard from blocking input
        ViewCompat.setOnApplyWindowInsetsListener(view, this::applyWindowInsets);
        descriptionView = view.findViewById(R.id.description);
        // The region is looked up from the engine's current regional stat only when no earlier
        // instance stored it; otherwise the description is set and loading starts straight away.
        if (regionId == 0 || regionName == null) {
            RegionalStatId regionalStatId = NavigationEngine.nativeGetRegionalStatId();
            requestRegionInfo(regionalStatId.getLon(), regionalStatId.getLat(), regionalStatId.getName());
        } else {
            descriptionView.setText(getString(R.string.regional_chat_description, regionName));
            fetchLastMessageId();
        }
    }
}
