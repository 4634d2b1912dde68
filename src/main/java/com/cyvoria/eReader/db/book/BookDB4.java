package com.cyvoria.eReader.db.book;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.cyvoria.eReader.db.HamiDatabase;
import com.cyvoria.eReader.db.book.table.AttentBookTable;
import com.cyvoria.eReader.db.book.table.AudioBookListTable;
import com.cyvoria.eReader.db.book.table.AudioCategoriesTable;
import com.cyvoria.eReader.db.book.table.AudioTrackTable;
import com.cyvoria.eReader.db.book.table.BannerTable;
import com.cyvoria.eReader.db.book.table.BlogCategoriesTable;
import com.cyvoria.eReader.db.book.table.BlogCategoryDataTable;
import com.cyvoria.eReader.db.book.table.BookCutTable;
import com.cyvoria.eReader.db.book.table.BookDetailTable;
import com.cyvoria.eReader.db.book.table.BookDownloadedTable;
import com.cyvoria.eReader.db.book.table.BookDrawLineTable;
import com.cyvoria.eReader.db.book.table.BookLimitationTable;
import com.cyvoria.eReader.db.book.table.BookMarkTable;
import com.cyvoria.eReader.db.book.table.BookMaskTable;
import com.cyvoria.eReader.db.book.table.BookMemoTable;
import com.cyvoria.eReader.db.book.table.BookPaintTable;
import com.cyvoria.eReader.db.book.table.BookSearchTable;
import com.cyvoria.eReader.db.book.table.BookSettingTable;
import com.cyvoria.eReader.db.book.table.BuyRecommendBookTable;
import com.cyvoria.eReader.db.book.table.CPBookSettingTable;
import com.cyvoria.eReader.db.book.table.CategoriesTable;
import com.cyvoria.eReader.db.book.table.ChapterDetailTable;
import com.cyvoria.eReader.db.book.table.ChapterDownloadedTable;
import com.cyvoria.eReader.db.book.table.CloudBookListTable;
import com.cyvoria.eReader.db.book.table.CloudOrderDetailTable;
import com.cyvoria.eReader.db.book.table.CollectArticlesTable;
import com.cyvoria.eReader.db.book.table.CommonModuleDataTable;
import com.cyvoria.eReader.db.book.table.CommonModuleTable;
import com.cyvoria.eReader.db.book.table.CustomCategoriesTable;
import com.cyvoria.eReader.db.book.table.DownloadHistoryTable;
import com.cyvoria.eReader.db.book.table.DownloadQueueTable;
import com.cyvoria.eReader.db.book.table.EPubChapterListTable;
import com.cyvoria.eReader.db.book.table.EPubInfoTable;
import com.cyvoria.eReader.db.book.table.EPubPageListTable;
import com.cyvoria.eReader.db.book.table.FeedSyncTable;
import com.cyvoria.eReader.db.book.table.HomeBannerTable;
import com.cyvoria.eReader.db.book.table.ItemDetailTable;
import com.cyvoria.eReader.db.book.table.LocalReadReportTable;
import com.cyvoria.eReader.db.book.table.LogTable;
import com.cyvoria.eReader.db.book.table.MissionActivityAwardsTable;
import com.cyvoria.eReader.db.book.table.MissionActivityConditionTable;
import com.cyvoria.eReader.db.book.table.MissionActivityContentTable;
import com.cyvoria.eReader.db.book.table.MissionActivityDownloadListTable;
import com.cyvoria.eReader.db.book.table.MissionActivitySearchListTable;
import com.cyvoria.eReader.db.book.table.MissionActivityTable;
import com.cyvoria.eReader.db.book.table.MissionAwardsResourcesTable;
import com.cyvoria.eReader.db.book.table.MissionAwardsTable;
import com.cyvoria.eReader.db.book.table.MissionExchangeRecordTable;
import com.cyvoria.eReader.db.book.table.MissionExchangeTable;
import com.cyvoria.eReader.db.book.table.MissionSignInTable;
import com.cyvoria.eReader.db.book.table.NewReleaseTable;
import com.cyvoria.eReader.db.book.table.OMIAEventArticleTable;
import com.cyvoria.eReader.db.book.table.PackagesTable;
import com.cyvoria.eReader.db.book.table.PopularTable;
import com.cyvoria.eReader.db.book.table.PushItemTable;
import com.cyvoria.eReader.db.book.table.QuestionsTable;
import com.cyvoria.eReader.db.book.table.ReadCountTable;
import com.cyvoria.eReader.db.book.table.ReadReportFavoriteBookTable;
import com.cyvoria.eReader.db.book.table.ReadReportFavoriteCategoryTable;
import com.cyvoria.eReader.db.book.table.ReadReportSummaryTable;
import com.cyvoria.eReader.db.book.table.ReadTimeRecordTable;
import com.cyvoria.eReader.db.book.table.ReadUsualTable;
import com.cyvoria.eReader.db.book.table.RecommendArticleTable;
import com.cyvoria.eReader.db.book.table.RecommendBookTable;
import com.cyvoria.eReader.db.book.table.SearchResultTable;
import com.cyvoria.eReader.db.book.table.SeriesBookTable;
import com.cyvoria.eReader.db.book.table.SeriesCountTable;
import com.cyvoria.eReader.db.book.table.SubCategoryTable;
import com.cyvoria.eReader.db.book.table.SubscriptionTable;
import com.cyvoria.eReader.db.book.table.SyncDeletedNoteTable;
import com.cyvoria.eReader.db.book.table.TicketsTable;
import com.cyvoria.eReader.db.book.table.UserPKGTable;
import com.cyvoria.eReader.db.book.table.UserTable;
import com.cyvoria.eReader.db.book.table.VirtualFolderDetailTable;
import com.cyvoria.eReader.db.book.table.VirtualFolderTable;
import com.cyvoria.eReader.db.book.table.WebArticlesTable;

/**
 * The book database: books, shelves, downloads, notes and sync state, one table per table class.
 */
public class BookDB4 extends HamiDatabase {
    private static final String DB_NAME = "hamibook_db4.db";
    private static final int DB_VERSION = 1;
    private static BookDB4 database;
    private static Context owner;

    private static final Class<?>[] TABLES = {
            AttentBookTable.class,
            AudioBookListTable.class,
            AudioCategoriesTable.class,
            AudioTrackTable.class,
            BannerTable.class,
            BlogCategoriesTable.class,
            BlogCategoryDataTable.class,
            BookCutTable.class,
            BookDetailTable.class,
            BookDownloadedTable.class,
            BookDrawLineTable.class,
            BookLimitationTable.class,
            BookMarkTable.class,
            BookMaskTable.class,
            BookMemoTable.class,
            BookPaintTable.class,
            BookSearchTable.class,
            BookSettingTable.class,
            BuyRecommendBookTable.class,
            CPBookSettingTable.class,
            CategoriesTable.class,
            ChapterDetailTable.class,
            ChapterDownloadedTable.class,
            CloudBookListTable.class,
            CloudOrderDetailTable.class,
            CollectArticlesTable.class,
            CommonModuleDataTable.class,
            CommonModuleTable.class,
            CustomCategoriesTable.class,
            DownloadHistoryTable.class,
            DownloadQueueTable.class,
            EPubChapterListTable.class,
            EPubInfoTable.class,
            EPubPageListTable.class,
            FeedSyncTable.class,
            HomeBannerTable.class,
            ItemDetailTable.class,
            LocalReadReportTable.class,
            LogTable.class,
            MissionActivityAwardsTable.class,
            MissionActivityConditionTable.class,
            MissionActivityContentTable.class,
            MissionActivityDownloadListTable.class,
            MissionActivitySearchListTable.class,
            MissionActivityTable.class,
            MissionAwardsResourcesTable.class,
            MissionAwardsTable.class,
            MissionExchangeRecordTable.class,
            MissionExchangeTable.class,
            MissionSignInTable.class,
            NewReleaseTable.class,
            OMIAEventArticleTable.class,
            PackagesTable.class,
            PopularTable.class,
            PushItemTable.class,
            QuestionsTable.class,
            ReadCountTable.class,
            ReadReportFavoriteBookTable.class,
            ReadReportFavoriteCategoryTable.class,
            ReadReportSummaryTable.class,
            ReadTimeRecordTable.class,
            ReadUsualTable.class,
            RecommendArticleTable.class,
            RecommendBookTable.class,
            SearchResultTable.class,
            SeriesBookTable.class,
            SeriesCountTable.class,
            SubCategoryTable.class,
            SubscriptionTable.class,
            SyncDeletedNoteTable.class,
            TicketsTable.class,
            UserPKGTable.class,
            UserTable.class,
            VirtualFolderDetailTable.class,
            VirtualFolderTable.class,
            WebArticlesTable.class,
    };

    private BookDB4(Context context) {
        super(context, DB_NAME, DB_VERSION, TABLES);
    }

    public static synchronized HamiDatabase getDatabase(Context context) {
        // One helper per application: a new application (as each test has) opens its own file.
        if (database == null || owner != context.getApplicationContext()) {
            owner = context.getApplicationContext();
            database = new BookDB4(owner);
        }
        return database;
    }

    /** First start after install: creates the database with its tables. */
    public static void setDefaultDB(Context context) {
        getDatabase(context).getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        super.onCreate(db);
        // BookDBProvider keeps answer download lists in a table of the search list's columns.
        db.execSQL(new MissionActivitySearchListTable(this).getCreateCMD()
                .replace(MissionActivitySearchListTable.TABLE_NAME, "MissionActivityAnswerDownloadListTable"));
    }
}
