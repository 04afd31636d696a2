/*
 * Copies numbers from an OverlayItem and its optional PlaybackPolicy into final counter fields,
 * raising negatives to zero. toReport puts the 22 counters under their field names into a new
 * I1.t_2, then adds one I1.t_2 per policy entry to an I1.p_2 stored under operations. Every
 * counter is fixed at construction. The operation entries are the exception: they are read from
 * the held list when toReport runs.
 */
package app.camera;


import java.util.Collections;
import java.util.List;

/** Snapshot of render pipeline timing counters, clamped to non-negative values. */
public final class PipelineStats {
	public final long uploadNanos;
	public final long inputStatisticsNanos;
	public final long shaderSubmitNanos;
	public final long readbackNanos;
	public final long readbackIssueNanos;
	public final long readbackTransferNanos;
	public final long pboMapWaitNanos;
	public final long bitmapCopyNanos;
	public final long totalNanos;
	public final long resourceResolutionNanos;
	public final long resourceTextureDecodeNanos;
	public final long pipelineCreateNanos;
	public final long programCreateNanos;
	public final int programCreateCount;
	public final long eagerTextureUploadNanos;
	public final long lazyTextureDecodeNanos;
	public final long lazyTextureUploadNanos;
	public final long framebufferSetupNanos;
	public final long framebufferBindNanos;
	public final int framebufferBindCount;
	public final long drawSubmitNanos;
	public final int drawCallCount;
	public final List operations;

	/**
	 * Each long field is Math.max(0, source), so a source of -3 gives 0 and 1200 stays 1200. The
	 * int counts are clamped against an int zero in the same way.
	 */
	public PipelineStats(OverlayItem item) {
		uploadNanos = Math.max(0L, item.id);
		inputStatisticsNanos = Math.max(0L, item.createdAt);
		shaderSubmitNanos = Math.max(0L, item.startMs);
		readbackNanos = Math.max(0L, item.endMs);
		readbackIssueNanos = Math.max(0L, item.durationMs);
		readbackTransferNanos = Math.max(0L, item.offsetMs);
		pboMapWaitNanos = Math.max(0L, item.positionMs);
		bitmapCopyNanos = Math.max(0L, item.sizeBytes);
		totalNanos = Math.max(0L, item.frameCount);
		// A null policy is allowed: the thirteen values below fall back to 0 and operations to the
		// empty list. Each of the following final locals holds this same reference.
		PlaybackPolicy metrics = item.playbackPolicy;
		resourceResolutionNanos = metrics == null ? 0L : Math.max(0L, metrics.minBufferMs);
		final PlaybackPolicy metricsForTexture = metrics;
		resourceTextureDecodeNanos = metricsForTexture == null ? 0L : Math.max(0L, metricsForTexture.maxBufferMs);
		final PlaybackPolicy metricsForPipeline = metrics;
		pipelineCreateNanos = metricsForPipeline == null ? 0L : Math.max(0L, metricsForPipeline.minRebufferMs);
		final PlaybackPolicy metricsForProgram = metrics;
		programCreateNanos = metricsForProgram == null ? 0L : Math.max(0L, metricsForProgram.backBufferMs);
		final PlaybackPolicy metricsForProgramCount = metrics;
		programCreateCount = metricsForProgramCount == null ? 0 : Math.max(0, metricsForProgramCount.minRetries);
		final PlaybackPolicy metricsForEagerUpload = metrics;
		eagerTextureUploadNanos = metricsForEagerUpload == null ? 0L : Math.max(0L, metricsForEagerUpload.initialBitrate);
		final PlaybackPolicy metricsForLazyDecode = metrics;
		lazyTextureDecodeNanos = metricsForLazyDecode == null ? 0L : Math.max(0L, metricsForLazyDecode.startupBufferMs);
		final PlaybackPolicy metricsForLazyUpload = metrics;
		lazyTextureUploadNanos = metricsForLazyUpload == null ? 0L : Math.max(0L, metricsForLazyUpload.timeoutMs);
		final PlaybackPolicy metricsForFboSetup = metrics;
		framebufferSetupNanos = metricsForFboSetup == null ? 0L : Math.max(0L, metricsForFboSetup.delayMs);
		final PlaybackPolicy metricsForFboBind = metrics;
		framebufferBindNanos = metricsForFboBind == null ? 0L : Math.max(0L, metricsForFboBind.intervalMs);
		final PlaybackPolicy metricsForFboCount = metrics;
		framebufferBindCount = metricsForFboCount == null ? 0 : Math.max(0, metricsForFboCount.maxAttempts);
		final PlaybackPolicy metricsForDraw = metrics;
		drawSubmitNanos = metricsForDraw == null ? 0L : Math.max(0L, metricsForDraw.sizeLimit);
		final PlaybackPolicy metricsForDrawCount = metrics;
		drawCallCount = metricsForDrawCount == null ? 0 : Math.max(0, metricsForDrawCount.maxItems);
		final PlaybackPolicy metricsForOperations = metrics;
		// The field refers to the policy's own entries list rather than a copy, so toReport reads
		// that list as it stands when called. Its entries are not clamped.
		operations = metricsForOperations == null ? Collections.EMPTY_LIST : metricsForOperations.entries;
	}

	/** Builds a report with all counters and one entry per recorded operation. */
	public final I1.t_2 toReport() {
		I1.t_2 root = new I1.t_2();
		root.putNumber("uploadNanos", uploadNanos);
		root.putNumber("inputStatisticsNanos", inputStatisticsNanos);
		root.putNumber("shaderSubmitNanos", shaderSubmitNanos);
		root.putNumber("readbackNanos", readbackNanos);
		root.putNumber("readbackIssueNanos", readbackIssueNanos);
		root.putNumber("readbackTransferNanos", readbackTransferNanos);
		root.putNumber("pboMapWaitNanos", pboMapWaitNanos);
		root.putNumber("bitmapCopyNanos", bitmapCopyNanos);
		root.putNumber("totalNanos", totalNanos);
		root.putNumber("resourceResolutionNanos", resourceResolutionNanos);
		root.putNumber("resourceTextureDecodeNanos", resourceTextureDecodeNanos);
		root.putNumber("pipelineCreateNanos", pipelineCreateNanos);
		root.putNumber("programCreateNanos", programCreateNanos);
		root.putNumber("programCreateCount", programCreateCount);
		root.putNumber("eagerTextureUploadNanos", eagerTextureUploadNanos);
		root.putNumber("lazyTextureDecodeNanos", lazyTextureDecodeNanos);
		root.putNumber("lazyTextureUploadNanos", lazyTextureUploadNanos);
		root.putNumber("framebufferSetupNanos", framebufferSetupNanos);
		root.putNumber("framebufferBindNanos", framebufferBindNanos);
		root.putNumber("framebufferBindCount", framebufferBindCount);
		root.putNumber("drawSubmitNanos", drawSubmitNanos);
		root.putNumber("drawCallCount", drawCallCount);
		I1.p_2 list = new I1.p_2();
		// The unchecked cast expects StorageSnapshot elements; an element of any other type fails
		// with ClassCastException inside this loop.
		for (StorageSnapshot operation : (List<StorageSnapshot>) operations) {
			I1.t_2 item = new I1.t_2();
			// Operation keys reuse counter names but read different snapshot fields. For example,
			// lazyTextureDecodeNanos here comes from appSize, not from the root counter of that
			// name.
			item.putNumber("operationIndex", operation.id);
			item.putString("operationType", operation.label);
			item.putNumber("cpuSubmitNanos", operation.cacheSize);
			item.putNumber("lazyTextureDecodeNanos", operation.appSize);
			item.putNumber("lazyTextureUploadNanos", operation.dataSize);
			item.putNumber("framebufferSetupNanos", operation.mediaSize);
			item.putNumber("framebufferBindNanos", operation.otherSize);
			item.putNumber("framebufferBindCount", operation.rank);
			item.putNumber("drawSubmitNanos", operation.updatedAt);
			item.putNumber("drawCallCount", operation.count);
			list.add(item);
		}
		// Unlike putNumber and putString, put takes the value first and the key second. An empty
		// operations list still stores an empty I1.p_2.
		root.put(list, "operations");
		return root;
	}
}
