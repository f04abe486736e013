/*
 * Keeps the symbol tables of one debugger, split into text-section and other-section entries, each
 * held both as an address-to-name map and a name-to-address map. Lookups read the text maps first
 * and reach the other maps only when the caller asks. The list getters return fresh copies of map
 * keys. The maps start empty and nothing in this class fills them.
 */
package monitor.architecture.generic.debugger;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Symbols
{
	//************************ member variables ********************
	protected Debugger debugger;

	//symbols in the text section
	protected Map<BigInteger, String> textAddrToSymMap;
	/**
	 * Inverse of the map above; the two are separate maps, so each lookup direction sees only the
	 * entries put into its own map.
	 */
	protected Map<String, BigInteger> textSymToAddrMap;

	//symbols in the other sections
	protected Map<BigInteger, String> nonTextAddrToSymMap;
	protected Map<String, BigInteger> nonTextSymToAddrMap;

	//***************************** public methods **********************
	public Symbols(Debugger debugger)
	{
		this.debugger = debugger;

		//initialize the symbol tables
		textAddrToSymMap = new HashMap<>();
		textSymToAddrMap = new HashMap<>();
		nonTextAddrToSymMap = new HashMap<>();
		nonTextSymToAddrMap = new HashMap<>();
	}
	
	public abstract boolean importSymbols();

	public Debugger getDebugger()
	{
		return debugger;
	}

	public String lookupSymbol(BigInteger address, boolean checkNonTextSections)
	{
		// Text symbols win: the non-text map is read only when the address has no text symbol and
		// the flag is set, so null means no symbol in the searched sections.
		String ret = textAddrToSymMap.get(address);
		if(ret == null)
			if(checkNonTextSections) ret = nonTextAddrToSymMap.get(address);
		return ret;
	}

	public String lookupSymbol(BigInteger address)
	{
		return lookupSymbol(address, false);
	}

	public BigInteger lookupAddress(String symbol, boolean checkNonTextSections)
	{
		BigInteger address = textSymToAddrMap.get(symbol);
		if(address == null)
			if(checkNonTextSections) address = nonTextSymToAddrMap.get(symbol);
		return address;
	}

	public BigInteger lookupAddress(String symbol)
	{
		return lookupAddress(symbol, false);
	}

	/**
	 * Text names come first, then non-text names; a name present in both sections appears twice,
	 * and order within each section follows HashMap iteration.
	 */
	public List<String> getAllSymbolNames()
	{
		List<String> ret = getTextSectionSymbols();
		ret.addAll(getNonTextSectionSymbols());
		return ret;
	}

	public List<BigInteger> getAllSymbolAddresses()
	{
		List<BigInteger> ret = getTextSectionAddresses();
		ret.addAll(getNonTextSectionAddresses());
		return new ArrayList<BigInteger>(ret);
	}

	public List<BigInteger> getTextSectionAddresses()
	{
		return new ArrayList<BigInteger>(textAddrToSymMap.keySet());
	}

	public List<BigInteger> getNonTextSectionAddresses()
	{
		return new ArrayList<BigInteger>(nonTextAddrToSymMap.keySet());
	}

	public List<String> getTextSectionSymbols()
	{
		return new ArrayList<String>(textSymToAddrMap.keySet());
	}

	public List<String> getNonTextSectionSymbols()
	{
		return new ArrayList<String>(nonTextSymToAddrMap.keySet());
	}
}
