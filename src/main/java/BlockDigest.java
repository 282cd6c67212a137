/**
 * Buffers input into 4-byte blocks and passes each full block to processBlock, counting the bytes
 * fed in. Callers feed update any number of times, then call finish once; reset clears the count
 * and the buffer for reuse.
 */
public abstract class BlockDigest{
    private byte[] buffer = new byte[4];
    private int bufferOffset=0;
    private long byteCount;

    protected BlockDigest(){}

    private void updateByte(byte bite){
        buffer[bufferOffset++] = bite;
        if(bufferOffset==buffer.length){
            processBlock(buffer,0);
            bufferOffset=0;
        }
        byteCount++;
    }

    public final void update(byte[] bites, int offset, int length){
        while(bufferOffset != 0 && length>0){
            updateByte(bites[offset]);
            offset++;
            length--;
        }
        // The strict > keeps an exact final block in the byte loop. For example, with 1 byte
        // buffered and length 10, three bytes complete the buffer, one block goes direct, and
        // three bytes stay buffered.
        while(length >  buffer.length){
            processBlock(bites, offset);
            offset+=buffer.length;
            length-=buffer.length;
            byteCount+=buffer.length;
        }
        while(length>0){
            updateByte(bites[offset]);
            offset++;
            length--;
        }
    }

    public final void finish(){
        // bitCount is taken before padding, so the padding bytes added below are not counted in
        // it.
        long bitCount = byteCount << 3;
        updateByte((byte)128);
        while(bufferOffset != 0){
            updateByte((byte)0);
        }
        processLength(bitCount);
        finishBlock();
    }

    public void reset(){
        byteCount=0;
        bufferOffset=0;
        for(int i=0;i<buffer.length;i++){
            buffer[i]=0;
        }
    }

    protected abstract void processLength(long bitCount);

    protected abstract void processBlock(byte[] bites, int offset);

    protected abstract void finishBlock();
}
