/*
 * Background job that turns one layer into a subject cutout and reports back on the main thread.
 * run reads the layer's kind from the project JSON; unless it is already a cutout, it generates a
 * mask and applies it through CutoutHelper. On either path it then makes the recipe background
 * transparent and posts an ActivityTask with the new JSON. Any exception instead posts an
 * ActionTask2 carrying the error, so the editor hears the outcome through the main handler either
 * way.
 */
package app.editor;

import com.mm.camera.editor.CollageEditorView;
import com.mm.camera.editor.ImageStudioActivity;

import app.camera.ActionTask2;
import app.camera.ActivityTask;

import java.io.File;
import java.util.ArrayList;

public final class CutoutTask implements Runnable {
    public final ImageStudioActivity activity;
    public final StickerConfig project;
    public final String layerId;
    public final CollageEditorView editor;
    public final long requestId;
    public final StudioHistoryEntry settings;

    public CutoutTask(ImageStudioActivity activity, StickerConfig project, String layerId, CollageEditorView editor, long requestId, StudioHistoryEntry settings) {
        this.activity = activity;
        this.project = project;
        this.layerId = layerId;
        this.editor = editor;
        this.requestId = requestId;
        this.settings = settings;
    }

 @Override
    public final void run() {
        try {
// 先判断图层类型——已经是抠图就走纯路由，否则先生成遮罩再切换配方
            StudioProject pr =  StudioProject.fromJson(project.document);
            ArrayList<I1.q_2> ls = pr.copyRecipe().getArray("layers").items;
            // The last layer with the id decides; if none matches, already stays false and the
            // mask path runs, where generateMaskPng throws for the missing layer.
            boolean already = false;   for (int i=0,n=ls.size();i<n;i++) { I1.q_2 q=ls.get(i); if (layerId.equals(q.asObject().get("id").asString())) already = "cutout".equals(q.asObject().get("kind").asString()); }
            String json = project.document;
            if (!already) {
                File dir = activity.studioDirectory();
                byte[] mask = CutoutHelper.generateMaskPng(activity, dir, json, layerId, "subject");
                json = CutoutHelper.applyCutoutToRecipe(dir, json, layerId, "subject", mask);
            }
            // Runs on both paths, so a layer that was already a cutout still gets a transparent
            // background.
            StudioProject pf = StudioProject.fromJson(json); I1.t_2 rc = pf.copyRecipe(); ImageOps.makeBackgroundTransparent(rc); pf.applyRecipe(rc); json = pf.toJson();
            final String fjs = json;
            activity.mainHandler.post(new ActivityTask(activity, editor, requestId, settings, project, fjs, layerId));
        } catch (Exception error) { activity.mainHandler.post(new ActionTask2(activity, editor, requestId, error, 8)); }
    }
}
