package com.pelviza.xctung.ui.consoles.models;

/**
 * This class represents a data block in the console. It holds a range of
 * lines together with the frames and bytes they contain.
 * 
 */
public class DataBlock {
	
	// Attributes.
	private int lineStart = 0; 		// The first line held by the control.
	private int lineCount = 0; 		// The number of lines held by the control.
	private int byteCount = 0;		// The number of bytes held by the control.
	private int frameCount = 0;		// The number of frames held by the control.
	/**
	 * Indexes are long while counts are int, so a block's first byte or frame position may go past
	 * the int range even though its own counts cannot.
	 */
	private long byteIndex = 0;		// The index of the first byte held the control.
	private long frameIndex = 0;	// The index of the first frame held the control.
	/**
	 * Both flags default to false; only the four-argument constructor or the setters change them,
	 * and nothing stops a block from being first and last at once.
	 */
	private boolean firstBlock = false;
	private boolean lastBlock = false;
	
	/**
	 * Class constructor. Instantiates a new <code>DataBlock</code> object with
	 * the provided parameters.
	 * 
	 * @param lineStart The fist line held by the control.
	 * @param lineCount The number of lines held by the control.
	 * 
	 * @see DataBlock
	 */
	public DataBlock(int lineStart, int lineCount) {
		// Byte and frame counts and indexes are left at 0 here; they read as 0 until the matching
		// setters run.
		this.lineStart = lineStart;
		this.lineCount = lineCount;
	}
	
	/**
	 * Class constructor. Instantiates a new <code>DataBlock</code> object with
	 * the provided parameters.
	 * 
	 * @param lineStart The fist line held by the control.
	 * @param lineCount The number of lines held by the control.
	 * @param firstBlock <code>true</code> if this is the first data block,
	 *                   <code>false</code> otherwise.
	 * @param lastBlock  <code>true</code> if this is the last data block,
	 *                   <code>false</code> otherwise.
	 * 
	 * @see DataBlock
	 */
	public DataBlock(int lineStart, int lineCount, boolean firstBlock, boolean lastBlock) {
		// Same as the two-argument form, but this one also marks the block as first or last; byte
		// and frame fields still start at 0.
		this.lineStart = lineStart;
		this.lineCount = lineCount;
		this.firstBlock = firstBlock;
		this.lastBlock = lastBlock;
	}

	/**
	 * Returns the first line held by the control.
	 * 
	 * @return the first line held by the control.
	 */
	public int getLineStart() {
		return lineStart;
	}

	/**
	 * Returns the number of lines hold by the control
	 * 
	 * @return the number of lines held by the control.
	 */
	public int getLineCount() {
		return lineCount;
	}

	/**
	 * Returns whether this block is the first block or not.
	 * 
	 * @return <code>true</code> if this block is the first, <code>false</code>
	 *         otherwise.
	 * 
	 * @see DataBlock#setFirstBlock(boolean)
	 */
	public boolean isFirstBlock() {
		return firstBlock;
	}

	/**
	 * Sets whether this block is the first block.
	 * 
	 * @param firstBlock <code>true</code> if this block is the first,
	 *                   <code>false</code> otherwise.
	 * @see DataBlock#isFirstBlock()
	 */
	public void setFirstBlock(boolean firstBlock) {
		this.firstBlock = firstBlock;
	}

	/**
	 * Returns whether this block is the last one.
	 * 
	 * @return <code>true</code> if this block is the last one, 
	 *         <code>false</code> otherwise.
	 * 
	 * @see DataBlock#setLastBlock(boolean)
	 */
	public boolean isLastBlock() {
		return lastBlock;
	}

	/**
	 * Sets whether this block is the last one.
	 * 
	 * @param lastBlock <code>true</code> if this block is the last one,
	 *                   <code>false</code> otherwise.
	 * @see DataBlock#isLastBlock()
	 */
	public void setLastBlock(boolean lastBlock) {
		this.lastBlock = lastBlock;
	}
	
	/**
	 * Returns the index of the first frame in the block.
	 * 
	 * @return The index of the first frame in the block.
	 * 
	 * @see #setFrameIndex(long)
	 */
	public long getFrameIndex() {
		return frameIndex;
	}

	/**
	 * Sets the index of the first frame in the block.
	 * 
	 * @param frameIndex The index of the first frame in the block.
	 * 
	 * @see #getFrameIndex()
	 */
	public void setFrameIndex(long frameIndex) {
		// Stored as given, with no check against frameCount, byteIndex or other blocks, so keeping
		// ranges consistent is up to the caller.
		this.frameIndex = frameIndex;
	}
	
	/**
	 * Returns the number of frames in the block.
	 * 
	 * @return The number of frames in the block.
	 * 
	 * @see #setFrameCount(int)
	 */
	public int getFrameCount() {
		return this.frameCount;
	}
	
	/**
	 * Sets the number of frames in the block.
	 * 
	 * @param frameCount The number of frames in the block.
	 * 
	 * @see #getFrameCount()
	 */
	public void setFrameCount(int frameCount) {
		this.frameCount = frameCount;
	}
	
	/**
	 * Returns the index of the first byte in the block.
	 * 
	 * @return The index of the first byte in the block.
	 * 
	 * @see #setByteIndex(long)
	 */
	public long getByteIndex() {
		return this.byteIndex;
	}
	
	/**
	 * Sets the index of the first byte in the block.
	 * 
	 * @param byteIndex The index of the first byte in the block..
	 * 
	 * @see #getByteIndex()
	 */
	public void setByteIndex(long byteIndex) {
		// With byteIndex 100 and byteCount 20, the block spans bytes 100 through 119, and a
		// following block would start at 120.
		this.byteIndex = byteIndex;
	}
	
	/**
	 * Returns the number of bytes in the block.
	 * 
	 * @return The number of bytes in the block.
	 * 
	 * @see #setByteCount(int)
	 */
	public int getByteCount() {
		return this.byteCount;
	}
	
	/**
	 * Sets the number of bytes in the block.
	 * 
	 * @param byteCount The number of bytes in the block.
	 * 
	 * @see #getByteCount()
	 */
	public void setByteCount(int byteCount) {
		this.byteCount = byteCount;
	}
}
