/*
 * Lists the payback items of a JiejiegaoAsset passed in the launch extras under "jiejiegao_asset".
 * onCreate reads the asset, builds the list only when it is non-null, and uses payback_name as the
 * screen title when that is set.
 */
package com.dranevex.zhiwang.activity.asset;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.adapter.JiejiegaoPbAssetAdapter;
import com.dranevex.zhiwang.bean.JiejiegaoAsset;

@Layout(R.layout.activity_jiejiegao_pb_assets)
public class JiejiegaoPbAssetsActivity extends BaseActivity {

    @InjectView(R.id.rv_container)
    RecyclerView recyclerView;

    private JiejiegaoAsset asset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the launch intent to carry extras.
        asset = (JiejiegaoAsset) getIntent().getExtras().get("jiejiegao_asset");
        setupRecyclerView();
        if (asset != null && asset.payback_name != null) {
            setTitle(asset.payback_name);
        }
    }

    private void setupRecyclerView() {
        // Without an asset no layout manager, adapter or decoration is set, so the list stays
        // empty.
        if (this.asset == null) return;

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new JiejiegaoPbAssetAdapter(this, asset));
        recyclerView.addItemDecoration(itemDecoration);
    }

    RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
        int dividerHeight = 0;

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

            // Unlike the asset list, the first item here also gets the top gap. For example, with
            // two items both get a top gap and the second also gets a bottom one.
            dividerHeight = dividerHeight != 0 ? dividerHeight :
                    getResources().getDimensionPixelOffset(R.dimen.item_divider_height);

            outRect.top = dividerHeight;
            outRect.bottom = 0;
            if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1) {
                outRect.bottom = dividerHeight;
            } else {
                outRect.bottom = 0;
            }
        }
    };

    @Override
    public String getPageTitle() {
        // A fixed page title, separate from the payback_name shown in the toolbar.
        return "月月+已赎回";
    }
}
