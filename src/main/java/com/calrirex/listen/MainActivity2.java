/*
 * Lets the user enter a download address and shows each download added while this screen is open,
 * with its name and progress. onClick turns the address into a DownloadRequest and hands it to the
 * DownloadUtil singleton, which reports back through the DownloadCallback registered in onCreate.
 * onNewTaskAdd appends the record to tasks, and the start, progress, finish and failed callbacks
 * redraw that record's row through refresh. TaskAdapter and TaskHolder render tasks, the one list
 * that the callbacks and the adapter share.
 */
package com.calrirex.listen;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calrirex.downloader.DownloadCallback;
import com.calrirex.downloader.DownloadRecord;
import com.calrirex.downloader.DownloadRequest;
import com.calrirex.downloader.DownloadUtil;

import java.util.ArrayList;
import java.util.List;

import butterknife.ButterKnife;

/**
 * 下载任务列表：输入地址添加下载，显示每个任务的进度
 */
public class MainActivity2 extends Activity {
    EditText edtUrl;
    Button btnAdd;
    RecyclerView rvTasks;
    private List<DownloadRecord> tasks = new ArrayList<>();
    private TaskAdapter adapter = new TaskAdapter();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        ButterKnife.bind(this);
        rvTasks.setLayoutManager(new LinearLayoutManager(this));
        rvTasks.setAdapter(adapter);

        // init runs before the listener is registered and before onClick can enqueue anything.
        DownloadUtil.get().init(this);
        DownloadUtil.get().registerListener(this, new DownloadCallback() {
            @Override
            public void onNewTaskAdd(DownloadRecord downloadRecord) {
                tasks.add(downloadRecord);
                // The new record is last in tasks, so its position is size - 1, and
                // notifyItemInserted redraws only that row.
                adapter.notifyItemInserted(tasks.size() - 1);
            }

            @Override
            public void onStart(DownloadRecord downloadRecord) {
                refresh(downloadRecord);
            }

            @Override
            public void onProgress(DownloadRecord downloadRecord) {
                refresh(downloadRecord);
            }

            // Pause, resume and re-enqueue leave the rows as they are.
            @Override
            public void onPaused(DownloadRecord downloadRecord) {

            }

            @Override
            public void onFinish(DownloadRecord downloadRecord) {
                refresh(downloadRecord);
            }

            @Override
            public void onFailed(DownloadRecord downloadRecord, String s) {
                refresh(downloadRecord);
            }

            @Override
            public void onResume(DownloadRecord downloadRecord) {

            }

            @Override
            public void onReEnqueue(DownloadRecord downloadRecord) {

            }
        });
    }

    //只刷新本页面添加后的任务
    private void refresh(DownloadRecord downloadRecord) {
        // indexOf finds the record by equals; a record from a download enqueued elsewhere is not
        // in tasks, gives -1 and is ignored.
        int index = tasks.indexOf(downloadRecord);
        if (index >= 0) {
            adapter.notifyItemChanged(index);
        }
    }

    public void onClick(View view) {
        String url = edtUrl.getText().toString().trim();
        // Because the text was trimmed above, blank or all-space input is refused with a toast.
        if (url.isEmpty()) {
            Toast.makeText(this, "请输入下载地址", Toast.LENGTH_SHORT).show();
            return;
        }
        // The file name is the last path segment of the address, so an address ending in /a/b.mp3
        // saves b.mp3, and the file goes under HomePage.dataPath.
        DownloadUtil.get().enqueue(DownloadRequest.newBuilder()
                .downloadUrl(url)
                .downloadName(Uri.parse(url).getLastPathSegment())
                .downloadDir(HomePage.dataPath)
                .build());
        edtUrl.setText("");
    }

    private class TaskAdapter extends RecyclerView.Adapter<TaskHolder> {
        @Override
        public TaskHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TaskHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_download_task, parent, false));
        }

        @Override
        public void onBindViewHolder(TaskHolder holder, int position) {
            DownloadRecord record = tasks.get(position);
            holder.name.setText(record.getRequest().getDownloadName());
            // A failed task shows the failure text instead of a percentage; otherwise getProgress
            // is shown as a percent and also sets the bar.
            holder.progress.setText(record.getState() == DownloadRecord.STATE_FAILED
                    ? "下载失败" : record.getProgress() + "%");
            holder.bar.setProgress(record.getProgress());
        }

        @Override
        public int getItemCount() {
            return tasks.size();
        }
    }

    private static class TaskHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView progress;
        ProgressBar bar;

        TaskHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.task_name);
            progress = (TextView) itemView.findViewById(R.id.task_progress);
            bar = (ProgressBar) itemView.findViewById(R.id.task_bar);
        }
    }
}
