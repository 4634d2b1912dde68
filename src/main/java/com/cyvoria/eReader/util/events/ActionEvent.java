package com.cyvoria.eReader.util.events;

import android.location.Location;

import com.cyvoria.eReader.fragment.OperationTipsFragment;
import com.cyvoria.eReader.fragment.ShelfCategoryListFragment;

import java.util.Arrays;
import java.util.List;

/**
 * Bus events that screens post to each other through {@link BusProvider}: user actions, screen
 * changes and "data ready" notices. Each event carries only what its subscribers read.
 */
public class ActionEvent {

    public static class ARShowLBSUserLoginDlgEvent {
    }

    public static class CouponExchangeFinishEvent {
        public final boolean isSuccess;
        public final boolean isUpdateNeeded;

        public CouponExchangeFinishEvent(boolean isSuccess, boolean isUpdateNeeded) {
            this.isSuccess = isSuccess;
            this.isUpdateNeeded = isUpdateNeeded;
        }
    }

    /**
     * The poster clears the uri after posting, once every subscriber has read it.
     */
    public static class LBSLoginSuccessEvent {
        private String tpuRedriectUri;

        public LBSLoginSuccessEvent(String tpuRedriectUri) {
            this.tpuRedriectUri = tpuRedriectUri;
        }

        public String getTpuRedriectUri() {
            return tpuRedriectUri;
        }

        public void setTpuRedriectUri(String tpuRedriectUri) {
            this.tpuRedriectUri = tpuRedriectUri;
        }
    }

    public static class NotifyAlbumPageResumeEvent {
    }

    public static class NotifyAudioPlayerIndexChangedEvent {
        public final int newIndex;

        public NotifyAudioPlayerIndexChangedEvent(int newIndex) {
            this.newIndex = newIndex;
        }
    }

    public static class NotifyAudioPlayerPlayStateChangedEvent {
        public enum PLAY_STATE {
            START, CHANGED, ENDED
        }

        public final PLAY_STATE playState;
        public final boolean isErrorStopped;

        public NotifyAudioPlayerPlayStateChangedEvent(PLAY_STATE playState) {
            this.playState = playState;
            this.isErrorStopped = false;
        }

        /**
         * A player error ends playback: the state is ENDED, and isErrorStopped tells the error
         * apart from a normal end.
         */
        public NotifyAudioPlayerPlayStateChangedEvent(boolean isErrorStopped) {
            this.playState = PLAY_STATE.ENDED;
            this.isErrorStopped = isErrorStopped;
        }
    }

    public static class NotifyBannerDataReadyEvent {
    }

    public static class NotifyBookListCancelLoaderEvent {
    }

    public static class NotifyCategoryExitEvent {
    }

    public static class NotifyChangeAudioAlbumEvent {
        public final String packageId;
        public final String categoryId;
        public final String productId;

        public NotifyChangeAudioAlbumEvent(String packageId, String categoryId, String productId) {
            this.packageId = packageId;
            this.categoryId = categoryId;
            this.productId = productId;
        }
    }

    public static class NotifyChangeShelfToBlogEvent {
        public enum BLOG_TYPE {
            LATEST, TOP10, OMIA
        }

        public final BLOG_TYPE blogType;

        public NotifyChangeShelfToBlogEvent(BLOG_TYPE blogType) {
            this.blogType = blogType;
        }
    }

    public static class NotifyChangeToDownloadHistoryEvent {
    }

    public static class NotifyClearCommonModuleEvent {
    }

    public static class NotifyCloseModuleEditMenuEvent {
    }

    public static class NotifyCommonModuleDataReadyEvent {
    }

    public static class NotifyDismissAllDialogFragmentEvent {
    }

    public static class NotifyEPubReaderJumpTagEvent {
    }

    public static class NotifyGPSLocationDoneEvent {
        private final Location location;

        public NotifyGPSLocationDoneEvent(Location location) {
            this.location = location;
        }

        public Location getLocation() {
            return location;
        }
    }

    public static class NotifyGetPkgFinishedEvent {
    }

    public static class NotifyLoginRefreshUIEvent {
    }

    public static class NotifyModuleVisibilityChangeEvent {
    }

    public static class NotifyNewReleaseDataReadyEvent {
    }

    /**
     * The argument list is positional, as ModuleEditMenuFragmentV5.newInstance reads it: BOOK
     * gives [bookId, bookName], AUDIO gives [categoryId, productId, productName, packageId].
     */
    public static class NotifyOpenModuleEditMenuEvent {
        public enum OPEN_MENU_FROM {
            BOOK, AUDIO
        }

        private final OPEN_MENU_FROM openMenuFrom;
        private final List<String> argList;

        public NotifyOpenModuleEditMenuEvent(OPEN_MENU_FROM openMenuFrom, String bookId, String bookName) {
            this.openMenuFrom = openMenuFrom;
            this.argList = Arrays.asList(bookId, bookName);
        }

        public NotifyOpenModuleEditMenuEvent(OPEN_MENU_FROM openMenuFrom, String productId, String productName, String categoryId, String packageId) {
            this.openMenuFrom = openMenuFrom;
            this.argList = Arrays.asList(categoryId, productId, productName, packageId);
        }

        public OPEN_MENU_FROM getOpenMenuFrom() {
            return openMenuFrom;
        }

        public List<String> getArgList() {
            return argList;
        }
    }

    public static class NotifyPauseAudioPlayerByReaderEvent {
    }

    public static class NotifyPopularDataReadyEvent {
    }

    public static class NotifyReadUsualDataReadyEvent {
    }

    public static class NotifyRefreshHomeModuleEvent {
    }

    public static class NotifyRefreshModuleDataEvent {
    }

    public static class NotifyResumeRefreshEvent {
    }

    public static class NotifyServerAPIErrorEvent {
    }

    public static class NotifyShowAudioAlbumEvent {
        public final String packageId;
        public final String categoryId;
        public final String productId;

        public NotifyShowAudioAlbumEvent(String packageId, String categoryId, String productId) {
            this.packageId = packageId;
            this.categoryId = categoryId;
            this.productId = productId;
        }
    }

    public static class NotifyShowAudioPlayerEvent {
        public final String packageId;

        public NotifyShowAudioPlayerEvent(String packageId) {
            this.packageId = packageId;
        }
    }

    public static class NotifyShowAudioTrackTextEvent {
    }

    public static class NotifyShowCommonFullEvent {
        public final String name;
        public final String cat_id;
        public final boolean hasBooks;
        public final boolean hasAudios;
        public final boolean hasBlogs;

        public NotifyShowCommonFullEvent(String name, String cat_id, boolean hasBooks, boolean hasAudios, boolean hasBlogs) {
            this.name = name;
            this.cat_id = cat_id;
            this.hasBooks = hasBooks;
            this.hasAudios = hasAudios;
            this.hasBlogs = hasBlogs;
        }
    }

    public static class NotifyShowFollowedEvent {
        public final boolean hasBooks;
        public final boolean hasAudios;
        public final boolean hasBlogs;

        public NotifyShowFollowedEvent(boolean hasBooks, boolean hasAudios, boolean hasBlogs) {
            this.hasBooks = hasBooks;
            this.hasAudios = hasAudios;
            this.hasBlogs = hasBlogs;
        }
    }

    public static class NotifyShowLimitEvent {
    }

    public static class NotifyShowNewArrivalEvent {
        public final boolean hasBooks;
        public final boolean hasAudios;
        public final boolean hasBlogs;

        public NotifyShowNewArrivalEvent(boolean hasBooks, boolean hasAudios, boolean hasBlogs) {
            this.hasBooks = hasBooks;
            this.hasAudios = hasAudios;
            this.hasBlogs = hasBlogs;
        }
    }

    public static class NotifyShowPopularEvent {
        public final boolean hasBooks;
        public final boolean hasAudios;
        public final boolean hasBlogs;

        public NotifyShowPopularEvent(boolean hasBooks, boolean hasAudios, boolean hasBlogs) {
            this.hasBooks = hasBooks;
            this.hasAudios = hasAudios;
            this.hasBlogs = hasBlogs;
        }
    }

    public static class NotifyShowReadUsualEvent {
        public final boolean hasBooks;
        public final boolean hasAudios;
        public final boolean hasBlogs;

        public NotifyShowReadUsualEvent(boolean hasBooks, boolean hasAudios, boolean hasBlogs) {
            this.hasBooks = hasBooks;
            this.hasAudios = hasAudios;
            this.hasBlogs = hasBlogs;
        }
    }

    public static class ReaderToolViewShowEvent {
        public final boolean show;

        public ReaderToolViewShowEvent(boolean show) {
            this.show = show;
        }
    }

    public static class SearchBookEvent {
        private final String searchKeyword;

        public SearchBookEvent(String searchKeyword) {
            this.searchKeyword = searchKeyword;
        }

        public String getSearchKeyword() {
            return searchKeyword;
        }
    }

    /**
     * extra is the category name for the cloud shelf, and the product (book) id to open for the
     * audio shelf, which reads it through getProductId.
     */
    public static class SelectedCategoryEvent {
        public final ShelfCategoryListFragment.CATEGORY_TYPE category_type;
        public final String categoryId;
        public final String extra;

        public SelectedCategoryEvent(ShelfCategoryListFragment.CATEGORY_TYPE category_type, String categoryId) {
            this(category_type, categoryId, null);
        }

        public SelectedCategoryEvent(ShelfCategoryListFragment.CATEGORY_TYPE category_type, String categoryId, String extra) {
            this.category_type = category_type;
            this.categoryId = categoryId;
            this.extra = extra;
        }

        public String getProductId() {
            return extra;
        }
    }

    public static class ShowOperationTipsEvent {
        public final OperationTipsFragment.TipsType tipsType;

        public ShowOperationTipsEvent(OperationTipsFragment.TipsType tipsType) {
            this.tipsType = tipsType;
        }
    }
}
