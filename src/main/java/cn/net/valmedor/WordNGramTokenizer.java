/*
 * Turns text into word n-grams whose chars are joined without a separator. On the first
 * incrementToken call every word is read into tokens. Grams of one size are then emitted left to
 * right before the next size starts. A word is a run of letters and digits, or a single code point
 * above 255, lowercased and capped at maxTokenChars. Sizes run from minGram up to the smaller of
 * maxGram and the word count, or only that largest size when useMaxGram is set.
 */
package cn.net.valmedor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.CharTermAttributeImpl;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttributeImpl;
import org.apache.lucene.analysis.util.CharacterUtils;
import org.apache.lucene.util.AttributeFactory;

public class WordNGramTokenizer extends Tokenizer {
	private int maxTokenChars = 255;

	boolean prefixMode = false;
	boolean ended = false;
 
  public WordNGramTokenizer(boolean prefixMode0, int maxTokenChars0, int maxGram0, int minGram0, boolean useMaxGram0) {
	super();
	this.prefixMode = prefixMode0;
	this.maxGram = maxGram0;
	this.minGram = minGram0;
	this.useMaxGram = useMaxGram0;
	this.maxTokenChars =maxTokenChars0;
	
	resetState();
}
  /**
   * Turns off the offset shift in emitGram; reset does not clear it.
   */
  public void setEnded() {
		ended = true;
	}

	public boolean isUseMaxGram() {
		return useMaxGram;
	}

public   WordNGramTokenizer(boolean prefixMode0, AttributeFactory factory0, int maxTokenChars0, int maxGram0, int minGram0, boolean useMaxGram0) {
	super(factory0);
	this.prefixMode = prefixMode0;
	this.maxGram = maxGram0;
	this.minGram = minGram0;
	this.useMaxGram = useMaxGram0;
	this.maxTokenChars =maxTokenChars0;
	
	 resetState();
}
  public int getMaxGram() {
	return maxGram;
}
public int getMinGram() {
	return minGram;
}
int gramSize=0;
int gramStart=0;
private   void resetState( ) {
	collected=false ;
	tokens.clear();
}	

public ArrayList<WordToken> tokens = new ArrayList<WordToken>();

private int maxGram     = 4 ;
private int minGram     = 2 ;
boolean useMaxGram      = false;

private int bufferOffset = 0;
private int bufferPos = 0;
private int bufferLen=0;
private int finalOffset = 0;

private static final int BUFFER_SIZE = 4096;

private final CharTermAttributeImpl termBuf = new CharTermAttributeImpl();
private final OffsetAttributeImpl   offsetBuf = new OffsetAttributeImpl();

private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);

protected int normalizeChar(int c) {
	return Character.toLowerCase(c);
}




private final CharacterUtils charUtils = CharacterUtils.getInstance();



private final CharacterUtils.CharacterBuffer charBuffer =    CharacterUtils.newCharacterBuffer(BUFFER_SIZE);


/**
 * The largest gram size the current words allow.
 */
public int countTokens(  ) {
	return  Math.min(maxGram ,   tokens.size());
}

/**
 * One past the last word's end offset, set on the first incrementToken; each gram size beyond
 * minGram is shifted by one more multiple of it.
 */
int limit=0;
public boolean emitGram(int start ,int len) {
	 char[] cs = termAtt.buffer();
	 int size=0;
	 int cpos=0;
	    if (prefixMode) {
	    	
	      // prefixMode writes the word count as a char and '@' ahead of the term; two words "ab"
	      // and "cd" give "2@abcd".
	      size = 2;
	      cpos = 2;
		      if (size < cs.length) {
		        
		      } else {
		        cs = termAtt.resizeBuffer(2 + 2 * size);
		    
		      }
		      cs[0] =(char) ('0' + len);
		      cs[1] ='@';
	    }
	    
	    int end=start+len;
	    int startOffset=Integer.MAX_VALUE;
	    int endOffset=Integer.MIN_VALUE;
	    for (int i = start; i < end; i++) {
	    	
	    	WordToken t = tokens.get(i);
	    	startOffset = Math.min(t.startOffset, startOffset);
	    	endOffset = Math.max(t.endOffset, endOffset);
	    	
	    	size += t.length ;
	    	if (size < cs.length) {
	        
	    	} else {
	        cs = termAtt.resizeBuffer(2 + 2 * size);
	    
	    	}
	    	
			for (int j = 0; j < t.length; j++) {
				cs[cpos+j] =   t.chars[j];
			}
			cpos += t.length;
	    	
	    }
	    
	    
	   
	      if (ended) {
	    	  int offs  =0;
	    	  
	    	  termAtt.setLength(size);
		      offsetAtt.setOffset(startOffset+offs, finalOffset =  endOffset+offs );

	    	  return true;
	      }   else {
	    	 
	    	  
	    	  // Gives each gram size its own offset range. Example: limit 6, minGram 2, a
	    	  // three-word gram at 0..5 gets offs 6 and is reported at 6..11.
	    	  int offs  =  limit * (len - minGram);
	    	  termAtt.setLength(size);
			      offsetAtt.setOffset(startOffset+offs, finalOffset =  endOffset+offs );

	    	  return true;
	      }
}
@Override
public final boolean incrementToken() throws IOException {
  clearAttributes();
	if (!collected) {

		collectTokens();
		// Fewer words than minGram yield no grams.
		if (tokens.size() < minGram) {

			return false;
		}
		 
		gramSize = minGram;
		gramStart = 0;
		if (useMaxGram) {
			gramSize = Math.min(maxGram, tokens.size());
		}
		limit = tokens.get(tokens.size() - 1).endOffset + 1;

	}

	// When the window passes the last word, move to the next larger size from the first word.
	// Example: words a b c, minGram 2, maxGram 4 give "ab", "bc", "abc"; size 4 then exceeds 3 and
	// the stream ends.
	if (gramStart + gramSize > tokens.size()) {

		gramSize++;
		gramStart = 0;
		if (gramSize > Math.min(maxGram, tokens.size())) {
			return false;
		}
		 
	}

	emitGram(gramStart, gramSize);
	++gramStart;
	return true;
	 
}
boolean collected=false;

 

public void collectTokens( ) throws IOException {
	while (readWord()) {

	}
	collected=true;
}


/**
 * Reads one word into tokens, or returns false at end of input after setting finalOffset to the
 * corrected total length. Non-token chars are skipped before a word and end it after one.
 */
public boolean readWord( ) throws IOException {
	int length = 0;
    int start = -1; // this variable is always initialized
    int end = -1;
    char[] buffer = termBuf.buffer();
    while (true)
    {
    	    if (   bufferPos >= bufferLen   ) {
    	      bufferOffset += bufferLen;
    	    
    	      charUtils.fill(charBuffer, input);
    	      // A pending word is still emitted at end of input; the next call refills, reads
    	      // nothing and returns false.
    	      if(charBuffer.getLength() == 0) {
    	        bufferLen = 0;
    	        if (length > 0) {
    	          break;
    	        }
    	        finalOffset = correctOffset(bufferOffset);
    	        return false;
    	      }
    	      bufferLen = charBuffer.getLength();
    	      bufferPos=0;
    	    }

    	    final int codePoint = charUtils.codePointAt(charBuffer.getBuffer(), bufferPos,charBuffer.getLength());
    	   boolean iside = isIdeographic(codePoint);
    	   int last= Character.charCount(codePoint);
    	    
    	    
    	    // An ideographic code point after word chars ends the word without being consumed, so
    	    // it begins the next call. One read first is consumed and ends the word by itself.
    	    if (  iside && length > 0    )
    	    {
    	      break;
    	    }
    	    
    	    bufferPos += last;
    	    if (isTokenChar(codePoint))
    	    {            // if it's a token char

    	      if (length == 0)
    	      {                // start of token
    	        assert start == -1;
    	        start = bufferOffset + bufferPos - last;
    	        end = start;
    	      }
    	      else if (length >= buffer.length - 1)
    	      { // check if a supplementary could run out of bounds
    	        buffer = termBuf.resizeBuffer(2 + length);  // make sure a supplementary fits in the buffer
    	      }
    	      
    	      end += last;
    	      length += Character.toChars(normalizeChar(codePoint), buffer, length); // buffer it, normalized
    	 
    	      if(length >= maxTokenChars ||   iside)
    	      {       
    	        break;
    	      }
    	    }
    	    else if(length > 0)             // at non-Letter w/ chars
    	    {
    	      break;                          // return 'em
    	    }
    	  }

    	  termBuf.setLength(length);
    	  assert start != -1;
    	  int starto = correctOffset(start);
    	  int endo = correctOffset(end);
    	  this.finalOffset = endo;
    	  offsetBuf.setOffset(starto, endo);
    	  // The chars are copied because termBuf is reused for every word.
    	  WordToken token = new WordToken(copyTerm(  termBuf,length),  length,starto,endo  );
    	   tokens.add(  token );
    	  return true;
  
}

public char[] copyTerm(CharTermAttributeImpl buffer ,int length) {
	return Arrays.copyOf(buffer.buffer(), length);
}

protected boolean isTokenChar(int c) {
	return isIdeographic(c) ||    Character.isAlphabetic(c) || Character.isDigit(c);
}
protected boolean isIdeographic(int c) {
	// Any code point above 255 counts, so letters outside Latin-1, such as Greek or Cyrillic, also
	// become one-char words.
	if (c >255)
	{
		return true;
	}
	return false;
}

@Override
public final void end() throws IOException {
	super.end();
	// Reports the end of the last emitted gram, including any shift, or the input length if no
	// gram was emitted.
	offsetAtt.setOffset(finalOffset, finalOffset);
}

@Override
public void reset() throws IOException {
	super.reset();
	resetState(); 
bufferPos = 0;
bufferOffset = 0;
	finalOffset = 0;
	bufferLen=0;
charBuffer.reset();
}
}
