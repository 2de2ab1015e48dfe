/*
 * Cuts the whole input into overlapping n-grams of gramSize lowercased code points. The first
 * incrementToken call reads every code point into tokens. It also adds a leading '^' unless
 * skipMarkers is set, and appends gramSize-1 trailing '^' markers in either mode. Later calls
 * slide a one-step window over that list. Stored offsets are one above the input position, so the
 * leading marker can sit at 0..1.
 */
package cn.net.valmedor;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.CharTermAttributeImpl;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.util.CharacterUtils;
import org.apache.lucene.util.AttributeFactory;

public class CharNGramTokenizer extends Tokenizer {
	
	
	
	public   CharNGramTokenizer(int gramsize0 ,boolean skipmarkers0 ) {
	  super();
	  this.skipMarkers=skipmarkers0;
	  this.gramSize = gramsize0;
	  resetState();
	}
	
	public   CharNGramTokenizer(AttributeFactory factory0,int gramsize0,boolean skipmarkers0 ) {
		  super(factory0);
		  this.skipMarkers=skipmarkers0;
		  this.gramSize = gramsize0;
		  
		  resetState();
		}
	public int getGramSize() {
		return gramSize;
	}
	
	int tokenIndex =0;
	private   void resetState( ) {
		  initialized=false ;
	  
	  tokens.clear();
	}	
	public ArrayList<CharToken> tokens = new ArrayList<CharToken>();
	
	
	boolean skipMarkers =false;
	
 private int gramSize = 4 ;
   
 
  private int baseOffset = 0;
  private int bufferPos = 0;
 private int bufferLen=0;
 private int finalOffset = 0;
	
	private static final int BUFFER_SIZE = 4096;

	private final CharTermAttributeImpl termBuf = new CharTermAttributeImpl();
 
	private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
	private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);

	protected int normalizeChar(int c) {
		return Character.toLowerCase(c);
	}

 

	private final CharacterUtils charUtils = CharacterUtils.getInstance();

	private final CharacterUtils.CharacterBuffer charBuffer = CharacterUtils.newCharacterBuffer(BUFFER_SIZE);


	



	int lastEnd=0;
	/**
	 * Joins tokens start..start+len-1 into the term, lowercasing each code point again. The
	 * offsets become the smallest start and largest end among those tokens. finalOffset is
	 * overwritten with this gram's end, which end() later reports.
	 */
	public boolean emitGram(int start,int len ) {
		 char[] cs = termAtt.buffer();
		 int size=0;
		 int cpos=0;
		    
		    int startO=Integer.MAX_VALUE;
		    int endO=Integer.MIN_VALUE;
		    
		    int end=start+len;
		    for (int i = start; i < end; i++) {
		    	
		    	CharToken t = tokens.get(i);
		    	startO = Math.min(t.startOffset, startO);
		    	endO   = Math.max(t.endOffset, endO);
		    	size += t.length ;
		    	if (size < cs.length) {
		        
		    	} else {
		        cs = termAtt.resizeBuffer(2 + 2 * size);
		    	}
		    	Character.toChars(normalizeChar(t.codePoint), cs, cpos);  
		    	cpos += t.length;
		    	
		    }
		    
		    termAtt.setLength(size);
		    offsetAtt.setOffset(correctOffset(startO), finalOffset = correctOffset(endO));
		
		return true;
	}
	public int getGramLength() {
		return gramSize;
				
	}
	boolean exhausted = false;

	@Override
	public final boolean incrementToken() throws IOException {

		clearAttributes();

		if ( !initialized) {
			exhausted=false;
			if(!skipMarkers) {
				tokens.add(   new CharToken('^', 1,  0, 1) ); //skip first char  shift from 0 to 1
			}
			readAll();
			
			
			if(!skipMarkers) {
			int size= tokens.size();
			// A '^' read from the input becomes code point 1, so only the added markers carry '^'.
			for (int i = 1; i < size; i++) { //skip first char  shift from 0 to 1
				CharToken tok = tokens.get(i);
				if(tok.codePoint =='^') {
					tok.codePoint = 1;
				}
				
			}
			}
			
			// Only reachable with skipMarkers set and empty input; otherwise the leading marker
			// keeps the list non-empty.
			if(  tokens.size() <= 0) {
				return false;
			}
			  
			int so= tokens.get(tokens.size()-1).startOffset+1;
			int eo= tokens.get(tokens.size()-1).endOffset+1;
			// Example: input "ab", gramSize 3, no skip: the list ^ a b ^ ^ gives "^ab", "ab^" and
			// "b^^", and index 3 then fails the bound below.
			for (int i = 0; i < gramSize - 1; i++) {
				tokens.add(   new CharToken('^', 1,  so+i, eo+i) );
			}
			
			lastEnd= tokens.get(tokens.size()-1).endOffset+1	;
			tokenIndex=0;
		}   
		
		if(  !skipMarkers) {
			if(  tokenIndex + gramSize   > tokens.size()  ) {
				return false ;
			}
			emitGram(tokenIndex,gramSize);
			tokenIndex++;
			return true;
		} else {
			// The window stops before a trailing marker would enter it, except that a non-empty
			// input shorter than gramSize gets exactly one padded gram. exhausted is set after the
			// first gram and is what stops the stream. Example with gramSize 3: "abcdef" plus two
			// markers is 8 tokens, and index 4 gives 4+5>8, so the grams run "abc" to "def". For
			// "ab" there are 4 tokens, which give only "ab^".
			if(  tokenIndex + gramSize + gramSize -1  > tokens.size()  ) {
				if(exhausted) {
					return false;
				}
				exhausted=true;
				emitGram(tokenIndex,gramSize);
			    
				tokenIndex++;
				
				return true;
			} else  {
				exhausted=true;
						
				emitGram(tokenIndex,gramSize);
			    
				tokenIndex++;
				return true;
			}
		}
		 
	}

	boolean initialized=false;

	public void readAll( ) throws IOException {
		while (readChar()) {

		}
		initialized=true;
	}

	public boolean readChar() throws IOException {
	 
		if (bufferPos >= bufferLen) {
			baseOffset += bufferLen;
			charUtils.fill(charBuffer, input);
			// nothing more was read: stop
			if (charBuffer.getLength() == 0) {
				bufferLen = 0;
				finalOffset = correctOffset(baseOffset);
				return false;
			}
			bufferLen = charBuffer.getLength();

			bufferPos = 0;
		} 
		
		final int codePoint = charUtils.codePointAt(charBuffer.getBuffer(),
				bufferPos, charBuffer.getLength());

		int last = Character.charCount(codePoint);

		bufferPos += last;
		int start = baseOffset + bufferPos - last;
		int end = baseOffset+ bufferPos;
		  char[] cs = termBuf.buffer();

		  int len =Character.toChars(normalizeChar(codePoint), cs, 0);
		// Keeps the original code point but the char count of its lowercased form, which emitGram
		// uses when it writes the lowercased chars.
		tokens.add(new CharToken(codePoint,len,start+1,end+1) );  
		
		return true ;
	}
	
	 
	
	

@Override
public final void end() throws IOException {
    super.end();
    offsetAtt.setOffset(finalOffset, finalOffset);
  }

@Override
public void reset() throws IOException {
    // Clears the list and read position; tokenIndex and exhausted are reset on the next
    // incrementToken, since initialized is now false.
    super.reset();
	resetState();
    bufferPos = 0;
    baseOffset = 0;
    bufferLen = 0;
    finalOffset = 0;
    charBuffer.reset();
  }
}
