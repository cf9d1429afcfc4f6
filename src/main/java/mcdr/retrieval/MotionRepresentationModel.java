package mcdr.retrieval;

/**
 * The settings of the searches of SimpleDatasetMgmt.
 */
public class MotionRepresentationModel {
	public static enum MOTION_REPRESENTATION_TYPE {SKELETON}

	private final MOTION_REPRESENTATION_TYPE type;
	private final int originalFps;
	private final int reducedFps;
	private final int slidingWindowShift;
	private final float windowSizeRatio;
	private final int initialShift;

	/**
	 * @param originalFps the frame rate of the loaded sequences
	 * @param reducedFps the frame rate they are reduced to
	 * @param slidingWindowShift the frames between two successive sliding windows
	 * @param windowSizeRatio the length of a sliding window over the query's
	 * @param initialShift the frame where the first sliding window starts
	 */
	public MotionRepresentationModel(MOTION_REPRESENTATION_TYPE type, int originalFps, int reducedFps, int slidingWindowShift,
			float windowSizeRatio, int initialShift) {
		this.type = type;
		this.originalFps = originalFps;
		this.reducedFps = reducedFps;
		this.slidingWindowShift = slidingWindowShift;
		this.windowSizeRatio = windowSizeRatio;
		this.initialShift = initialShift;
	}

	public MOTION_REPRESENTATION_TYPE getType() {
		return type;
	}

	public int getOriginalFps() {
		return originalFps;
	}

	public int getReducedFps() {
		return reducedFps;
	}

	public int getSlidingWindowShift() {
		return slidingWindowShift;
	}

	public float getWindowSizeRatio() {
		return windowSizeRatio;
	}

	public int getInitialShift() {
		return initialShift;
	}
}
