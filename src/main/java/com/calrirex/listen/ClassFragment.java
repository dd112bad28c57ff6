/*
 * Shows, as a tappable list, the names of the menus stored under one type, and opens
 * ChapterActivity with the tapped name. onCreateView builds the adapter over menuNames and then
 * calls initData, which queries the greenDAO table on a new thread and posts the result to
 * mHandler. handleMessage runs on the thread that created the fragment, refills menuNames and
 * tells the adapter. The type travels in the arguments bundle, so a fragment recreated through the
 * empty constructor still looks up the same type.
 */
package com.calrirex.listen;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calrirex.greendao.DBController;
import com.calrirex.greendao.MenuBean;
import com.calrirex.greendao.MenuDao;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the menus whose typeName is the given type (a category title, or "tuijian" for the
 * recommended ones). The query runs on a worker thread and reports back through mHandler; a tap
 * opens ChapterActivity with the menu's name.
 */
public class ClassFragment extends Fragment {
    private ArrayAdapter<String> adapter;
    /**
     * Backs the adapter directly, so it is changed only in handleMessage and always followed by
     * notifyDataSetChanged.
     */
    private List<String> menuNames = new ArrayList<>();

    /** Needed when the system recreates the fragment; the type then comes from the arguments. */
    public ClassFragment() {
    }

    public ClassFragment(String type) {
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        setArguments(bundle);
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Clearing first means a later result replaces the list instead of adding to it; an
            // empty result leaves an empty list.
            menuNames.clear();
            for (MenuBean menu : (List<MenuBean>) msg.obj) {
                menuNames.add(menu.getMenuName());
            }
            adapter.notifyDataSetChanged();
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ListView listView = (ListView) inflater.inflate(R.layout.fragment_class, container, false);
        adapter = new ArrayAdapter<>(getActivity(), R.layout.class_list_item, R.id.menu_name, menuNames);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), ChapterActivity.class);
                // position indexes menuNames because the adapter shows that same list in the same
                // order.
                intent.putExtra("menuName", menuNames.get(position));
                startActivity(intent);
            }
        });
        initData(getArguments().getString("type"));
        return listView;
    }

    private void initData(final String type) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MenuDao menuDao = DBController.getDaoSession("moxieenglishlisten.db").getMenuDao();
                    // Exact match on typeName; no matching row gives an empty list, not an error.
                    List<MenuBean> list = menuDao.queryBuilder().where(MenuDao.Properties.typeName.eq(type)).list();
                    mHandler.obtainMessage(0, list).sendToTarget();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
