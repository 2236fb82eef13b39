/*
 * Shows articles grouped into categories in one RecyclerView by flattening every category's
 * articles into a single run of positions. The list starts from the ArticleListBean passed in the
 * launching intent; refreshList builds the adapter on its first call and afterwards only notifies
 * it of changes. The position helpers walk articleList.content in the same order and skip null
 * categories or null article arrays, so getItemCount, getArticle, getThemeAt and isCategoryStart
 * agree on what sits at each position. Tapping an article opens its detail screen with request
 * code 8080, and a RESULT_OK return for that code reloads the whole list from the server and
 * redraws it.
 */
package com.dranevex.zhiwang.activity.pension;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.ArticleCategory;
import com.dranevex.zhiwang.bean.ArticleListBean;
import com.dranevex.zhiwang.http.ArticleListHttper;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import org.json.JSONObject;

/**
 * 养老金规划
 */
@Layout(R.layout.activity_pension_article_list)
public class PensionArticleListActivity extends BaseActivity {

    @InjectView(R.id.articles_recv)
    private RecyclerView recyclerView;

    /**
     * Source of every row: null until read from the intent, and replaced whole after a successful
     * reload. The adapter's count and lookups read this field directly, so any change to it has to
     * be followed by refreshList.
     */
    private ArticleListBean articleList;
    /**
     * Created by the first refreshList call; once it is non-null, later calls notify it instead of
     * building a new one.
     */
    private CustomAdapter adapter;

    /**
     * The bean goes under the article_list key that readArticleList reads back with
     * getSerializableExtra, so it travels as a Serializable extra.
     */
    public static Intent newIntent(Context context, ArticleListBean articleList) {
        Intent intent = new Intent(context, PensionArticleListActivity.class);
        intent.putExtra("article_list", articleList);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bean must be read before refreshList, because the adapter's first item count is
        // taken from articleList.
        readArticleList(getIntent());
        refreshList();
    }

    //=============================================================================================
    //  HTTP
    //=============================================================================================

    private void loadArticles() {
        // The listener is given a progress dialog that is shown when the request starts.
        ArticleListHttper.requestArticleList(new ResponseListener(this, DialogUtil.showProgressDialog(this)) {

            @Override
            protected void onSuccess(JSONObject json) {
                // A missing return_code counts as -1, and any value other than 0 leaves the
                // current list and title untouched.
                if (json.optInt("return_code", -1) == 0) {
                    // The whole response is parsed as an ArticleListBean, so its title and content
                    // replace the old ones together.
                    articleList = GsonUtil.fromJson(json.toString(), ArticleListBean.class);
                    refreshList();
                }
            }

            @Override
            protected boolean interceptError(VolleyError volleyError) {
                return false;
            }
        });
    }

    //=============================================================================================
    //  UI
    //=============================================================================================

    private class CustomHolder extends RecyclerView.ViewHolder {
        /**
         * Only header positions set this view's text in bindHolder.
         */
        TextView categoryTitle;
        TextView index;
        TextView title;
        TextView readNum;
        TextView likeNum;
        ImageView cover;
        ViewGroup titleGroup;
        View divider;

        CustomHolder(View itemView) {
            super(itemView);
            categoryTitle = (TextView) itemView.findViewById(R.id.category_title);
            index = (TextView) itemView.findViewById(R.id.index);
            title = (TextView) itemView.findViewById(R.id.title);
            readNum = (TextView) itemView.findViewById(R.id.read_num);
            likeNum = (TextView) itemView.findViewById(R.id.like_num);
            cover = (ImageView) itemView.findViewById(R.id.cover_img);
            titleGroup = (ViewGroup) itemView.findViewById(R.id.group_title);
            divider = itemView.findViewById(R.id.divider);
        }
    }

    /**
     * Both view types use one layout; a header row is an article row with its category title block
     * and divider shown.
     */
    private class CustomAdapter extends RecyclerView.Adapter<CustomHolder> {
        /**
         * View-type codes returned by getItemViewType and compared in createHolder and bindHolder.
         */
        private final int headerType = 0;
        private final int itemType = 1;

        @Override
        public void onBindViewHolder(CustomHolder holder, int position) {
            bindHolder(holder, position);
        }

        @Override
        public CustomHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public CustomHolder createHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(PensionArticleListActivity.this)
                    .inflate(R.layout.item_article_title, parent, false);
            // Visibility is set here per view type, as RecyclerView only reuses a holder for the
            // view type it was created for. bindHolder shows a header's divider again, as position 0
            // hides it.
            View titleHeader = itemView.findViewById(R.id.title_header);
            View divider = itemView.findViewById(R.id.divider);
            if (viewType == headerType) {
                titleHeader.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
            } else if (viewType == itemType) {
                titleHeader.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
            }
            return new CustomHolder(itemView);
        }

        public void bindHolder(CustomHolder holder, int position) {
            // The first row is always a header, but its divider is hidden. Other headers set it
            // visible again because a recycled header holder may have been last bound at position
            // 0.
            if (position == 0) {
                holder.divider.setVisibility(View.GONE);
            } else if (getItemViewType(position) == headerType) {
                holder.divider.setVisibility(View.VISIBLE);
            }

            // getArticle maps the flat position to a category and an offset within it.
            final ArticleCategory.Article article = getArticle(position);
            holder.index.setText(StringUtil.intToString(article.article_index));
            holder.title.setText(article.title);
            holder.readNum.setText(StringUtil.intToString(article.read_num));
            holder.likeNum.setText(StringUtil.intToString(article.like_num));
            Util.loadImage(holder.cover, article.cover);

            // Only header rows fill the category title, using the theme of the category that the
            // position falls in.
            if (getItemViewType(position) == headerType) {
                String themeName = getThemeAt(position);
                holder.categoryTitle.setText(themeName);
            }
            // The listener captures this row's article, so rebinding a recycled holder replaces it
            // with one for the new article.
            holder.titleGroup.setOnClickListener((v) -> {
                Intent intent = new Intent(PensionArticleListActivity.this, ArticleDetailActivity.class);
                intent.putExtra("article_id", article.article_id);
                // 8080 is the request code onActivityResult checks before reloading the list.
                PensionArticleListActivity.this.startActivityForResult(intent, 8080);

                TrackingUtil.onEvent(PensionArticleListActivity.this, null, "Click", article.title, getString(R.string.invest_scheme), null);
            });
        }

        @Override
        public int getItemCount() {
            // Sums the lengths of every non-null article array. Null categories add nothing, and a
            // missing list or content gives 0 rows.
            int itemCount = 0;
            if (articleList != null && articleList.content != null) {
                for (int i = 0; i < articleList.content.length; ++i) {
                    if (articleList.content[i] != null && articleList.content[i].articles != null) {
                        itemCount += articleList.content[i].articles.length;
                    }
                }
            }
            return itemCount;
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 and each position where a category's first article lands are headers;
            // every other position is an item.
            if (isCategoryStart(position)) {
                return headerType;
            }
            return itemType;
        }
    }

    private void refreshList() {
        if (adapter == null) {
            adapter = new CustomAdapter();
            // The layout manager and adapter are attached only once, together with the adapter's
            // creation.
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        // A missing or empty title keeps whatever title the activity already shows.
        if (articleList != null && !TextUtils.isEmpty(articleList.title)) {
            setTitle(articleList.title);
        }
    }

    //=============================================================================================
    //  内部方法
    //=============================================================================================

    private boolean isCategoryStart(int index) {
        // With no categories there are no rows, so no position is a header.
        if (articleList == null || articleList.content == null || articleList.content.length == 0) {
            return false;
        }
        if (index == 0) {
            return true;
        }

        // Subtracts category sizes until the remainder equals a size exactly, which marks the
        // first position of the next category. With sizes 3 and 2, position 3 matches 3 and is a
        // header; position 4 becomes 1, then -1 ends the loop and it is an item.
        for (int i = 0; index > 0; ++i) {
            ArticleCategory category = articleList.content[i];
            if (category != null && category.articles != null) {
                if (index != category.articles.length) {
                    index -= category.articles.length;
                } else {
                    return true;
                }
            }
        }

        return false;
    }

    private ArticleCategory.Article getArticle(int index) {
        // Returns null when there is no content to index into.
        if (articleList == null || articleList.content == null || articleList.content.length == 0) {
            return null;
        }
        // Subtracts each category's size while index is at least that size; the first category it
        // falls short in holds the article. With sizes 3 and 2, position 4 becomes 1 and returns
        // the second category's articles[1].
        for (int i = 0; index >= 0; ++i) {
            ArticleCategory category = articleList.content[i];
            if (category != null && category.articles != null) {
                if (index >= category.articles.length) {
                    index -= category.articles.length;
                } else {
                    return category.articles[index];
                }
            }
        }
        return null;
    }

    private String getThemeAt(int index) {
        if (articleList == null || articleList.content == null || articleList.content.length == 0) {
            return "";
        }

        // Same walk as getArticle, but returns the theme of the category the position falls in.
        for (int i = 0; index >= 0; ++i) {
            ArticleCategory category = articleList.content[i];
            if (category != null && category.articles != null) {
                if (index >= category.articles.length) {
                    index -= category.articles.length;
                } else {
                    return category.theme;
                }
            }
        }

        return "";
    }

    private void readArticleList(Intent intent) {
        // Null when the intent has no such extra; the adapter count and refreshList both treat
        // that as an empty list.
        articleList = (ArticleListBean) intent.getSerializableExtra("article_list");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return counts; a cancelled detail screen does not trigger a reload.
        if (resultCode != RESULT_OK) {
            return;
        }

        // 8080 matches the code used when a row opens ArticleDetailActivity.
        if (requestCode == 8080) {
            loadArticles();
        }
    }
}
