/*
 * Holds a processor's linker sections in order of base address, and reads and writes them as a
 * "linker_sections" XML element. After construction, remove and update do not touch the current
 * list: they build a new LinkerSections from a copied list. The static create methods either parse
 * a sample program's custom sections or ask the CPU's Architecture to fill in default sections of
 * a given type. The list constructor keeps the list it is given, in the order given.
 */
package monitor.project.program;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import monitor.Util;
import monitor.architecture.Architecture;
import monitor.architecture.nios2.AMPFileSerializeException;
import monitor.globals.samples.SampleProgram;
import monitor.misc.ImmutableListIterator;
import monitor.misc.NumberFormat;
import monitor.systeminfo.ProcessorComponent;
import monitor.systeminfo.SystemComponentInterfaceConnection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LinkerSections implements Iterable<LinkerSection>
{
    public static enum Type { Basic, Exceptions, Custom };
    /**
     * This may be null when the XML constructor finds no element or an unrecognised type
     * attribute. save then writes no type attribute.
     */
    public final Type type;
    
    /**
     * Sections added through addSection stay sorted by ascending base address. A section whose
     * base equals an existing one goes after it.
     */
    private final List<LinkerSection> sections;
    
    public LinkerSections()
    {
        sections = new ArrayList<LinkerSection>();
        type = Type.Basic;
    }
    
    public LinkerSections(Type type)
    {
        sections = new ArrayList<LinkerSection>();
        this.type = type;
    }
    
    /**
     * Reads the "linker_sections" child of parent, with one entry per "linker_section". A missing
     * element or list gives an empty instance, but a base or end address that can't be parsed
     * throws AMPFileSerializeException.
     */
    public LinkerSections(Element parent, double ampFileVersion, ProcessorComponent cpu) throws AMPFileSerializeException
    {
        sections = new ArrayList<LinkerSection>();
        
        Element elemSections = null;
        Type newType = null;
        try
        {
            elemSections = Util.XMLGetElementByTag(parent, "linker_sections");
            String typeAttribute = elemSections.getAttribute("type");
            newType = Type.valueOf(typeAttribute);
        }
        catch (Exception e)
        {
            // A missing element or unknown type leaves the type unset.
        }
        type = newType;
        
        // Without the element there is nothing to read, so the section list stays empty.
        if (elemSections == null)
            return;

        NodeList linkerSectionList = null;
        try
        {
            linkerSectionList = Util.XMLGetElementsByTag(elemSections, "linker_section", -1);
        }
        catch (AMPFileSerializeException e)
        {
            // No sections listed; handled below.
        }
        
        if (linkerSectionList == null)
            return;
        
        for (int i = 0; i < linkerSectionList.getLength(); ++i)
        {
            Element elemSection = (Element)linkerSectionList.item(i);
            
            Element elemMemDevice = Util.XMLGetElementByTag(elemSection, "memory_device");
            String memDevice = Util.XMLGetElementText(elemMemDevice);
            
            Element elemBaseAddress = Util.XMLGetElementByTag(elemSection, "base_address");
            String baseAddressStr = Util.XMLGetElementText(elemBaseAddress);
            BigInteger baseAddress;
            try
            {
                // A leading "0x" is stripped before the text is parsed as unsigned hexadecimal, so
                // "0x00001000" and "00001000" give the same value.
                if (baseAddressStr.startsWith("0x"))
                    baseAddressStr = baseAddressStr.replaceFirst("0x", "");
                baseAddress = Util.convertFromString(baseAddressStr, 4, NumberFormat.UNSIGNED_HEXADECIMAL);
            }
            catch (Exception e)
            {
                throw new AMPFileSerializeException("Linker section base address '" + baseAddressStr + "' cannot be parsed.");
            }
            
            Element elemEndAddress = Util.XMLGetElementByTag(elemSection, "end_address");
            String endAddressStr = Util.XMLGetElementText(elemEndAddress);
            BigInteger endAddress;
            try
            {
                if (endAddressStr.startsWith("0x"))
                    endAddressStr = endAddressStr.replaceFirst("0x", "");
                endAddress = Util.convertFromString(endAddressStr, 4, NumberFormat.UNSIGNED_HEXADECIMAL);
            }
            catch (Exception e)
            {
                throw new AMPFileSerializeException("Linker section end address '" + endAddressStr + "' cannot be parsed.");
            }
            
            // The flags are empty marker elements, and a flag is true when at least one marker is
            // present.
            NodeList isRequiredNodeList = Util.XMLGetElementsByTag(elemSection, "required_section", -1);
            NodeList hasFixedBaseAddressNodeList = Util.XMLGetElementsByTag(elemSection, "fixed_base_address", -1);
            
            String sectionName = elemSection.getAttribute("name");
            SystemComponentInterfaceConnection memoryConnection = null;
            // Without a CPU the memory connection stays null. Otherwise it is looked up by the
            // memory_device text as a slave name.
            if (cpu != null)
            {
                memoryConnection = cpu.getTextSectionMemoryConnectionBySlaveName(memDevice);
            }
            
            boolean sectionIsRequired = (isRequiredNodeList.getLength() > 0);
            boolean sectionHasFixedBaseAddr = (hasFixedBaseAddressNodeList.getLength() > 0);
            
            LinkerSection linkerSection = LinkerSection.create(sectionName, memoryConnection, baseAddress, endAddress, sectionIsRequired, sectionHasFixedBaseAddr);
            // Inserting by base address makes the resulting order independent of the order in the
            // XML.
            addSection(linkerSection);
        }
    }
    
    /**
     * Writes the same structure the XML constructor reads: a name attribute, a memory_device, the
     * addresses as hex text, and empty marker elements for the two flags.
     */
    public void save(Document doc, Element parent)
    {
        Element elemSections = (Element)parent.appendChild(doc.createElement("linker_sections"));
        if (type != null)
            elemSections.setAttribute("type", type.name());
        for (LinkerSection section : sections)
        {
            Element elemSection = (Element)elemSections.appendChild(doc.createElement("linker_section"));
            elemSection.setAttribute("name", section.name);
            
            Element elemMemDevice = (Element)elemSection.appendChild(doc.createElement("memory_device"));
            // The slave's full name is what the loader matches on; a section without a memory
            // connection writes an empty name.
            String memDeviceName = (section.memoryConnection != null) ? section.memoryConnection.getSlaveInterface().getFullName() : "";
            elemMemDevice.appendChild(doc.createTextNode(memDeviceName));
            
            Element elemBaseAddress = (Element)elemSection.appendChild(doc.createElement("base_address"));
            elemBaseAddress.appendChild(doc.createTextNode(Util.convertToString(section.baseAddress, 4, NumberFormat.UNSIGNED_HEXADECIMAL, true, true)));
            
            Element elemEndAddress = (Element)elemSection.appendChild(doc.createElement("end_address"));
            elemEndAddress.appendChild(doc.createTextNode(Util.convertToString(section.endAddress, 4, NumberFormat.UNSIGNED_HEXADECIMAL, true, true)));
            
            if (section.isRequired)
                elemSection.appendChild(doc.createElement("required_section"));
            if (section.hasFixedBaseAddress)
                elemSection.appendChild(doc.createElement("fixed_base_address"));
        }
    }
    
    /**
     * A Custom sample type parses the sample's own sections. If that throws anything, the Basic
     * defaults are built instead.
     */
    public static LinkerSections create(ProcessorComponent cpu, SampleProgram sampleProgram)
    {
        Type linkerSectionType = sampleProgram.linkerSectionType;
        if (linkerSectionType.equals(Type.Custom))
        {
            try
            {
                LinkerSections custom = new LinkerSections(sampleProgram.customLinkerSections, sampleProgram.ampFileVersion.doubleValue(), cpu);
                return custom;
            }
            catch (Exception e)
            {
                //Fall back to basic if there was a problem.
                linkerSectionType = Type.Basic;
            }
        }
        
        // The architecture fills the empty list with its default sections for the chosen type.
        Architecture arch = cpu.getArctitecture();
        List<LinkerSection> defaultSections = new ArrayList<LinkerSection>();
        arch.setDefaultLinkerSections(defaultSections, cpu, linkerSectionType);
        return new LinkerSections(linkerSectionType, defaultSections);
    }
    
    public static LinkerSections create(ProcessorComponent cpu, LinkerSections.Type type)
    {
        List<LinkerSection> defaultSections = new ArrayList<LinkerSection>();
        Architecture arch = cpu.getArctitecture();
        arch.setDefaultLinkerSections(defaultSections, cpu, type);
        return new LinkerSections(type, defaultSections);
    }
    
    public LinkerSections(LinkerSections.Type type, List<LinkerSection> sections)
    {
        this.type = type;
        this.sections = sections;
    }

    @Override
    public Iterator<LinkerSection> iterator()
    {
        return new ImmutableListIterator<LinkerSection>(sections);
    }
    
    public boolean isEmpty()
    {
        return sections.isEmpty();
    }
    
    public int size()
    {
        return sections.size();
    }
    
    public LinkerSection get(int index)
    {
        return sections.get(index);
    }
    
    /**
     * Returns a new instance without the entry at index. An index outside the list matches no
     * entry, so the result holds every section.
     */
    public LinkerSections remove(int index)
    {
        List<LinkerSection> newList = new ArrayList<LinkerSection>();
        int i = 0;
        for (LinkerSection section : sections)
        {
            if (i != index)
                newList.add(section);
            ++i;
        }
        return new LinkerSections(type, newList);
    }
    
    /**
     * When isNew is true, the section is inserted. Otherwise it replaces the entry at index unless
     * it is the very same object, which is what LinkerSection.update returns on no change. The new
     * section is re-inserted by base address, so it can land at a different index. A null section
     * with isNew false only removes the entry.
     */
    public LinkerSections update(int index, boolean isNew, LinkerSection section)
    {
        if (isNew || section != sections.get(index))
        {
            List<LinkerSection> newList = copyList();
            if (!isNew)
                newList.remove(index);
            addSection(newList, section);
            return new LinkerSections(type, newList);
        }
        return this;
    }
    
    private List<LinkerSection> copyList()
    {
        List<LinkerSection> newList = new ArrayList<LinkerSection>();
        for (LinkerSection section : sections)
        {
            newList.add(section);
        }
        return newList;
    }
    
    private void addSection(LinkerSection section)
    {
        addSection(sections, section);
    }
    
    /**
     * Inserts before the first section with a strictly larger base. With bases [0x0, 0x1000], a
     * base of 0x800 goes in at index 1 and a base of 0x1000 goes at the end. A null list or
     * section does nothing.
     */
    private void addSection(List<LinkerSection> sections, LinkerSection section)
    {
        if (sections != null && section != null)
        {
            for (int i = 0; i < sections.size(); ++i)
            {
                if (section.baseAddress.compareTo(sections.get(i).baseAddress) < 0)
                {
                    sections.add(i, section);
                    return;
                }
            }
            sections.add(section);
        }
    }
    
    /**
     * Returns the first section in base-address order whose name matches, or null if none does.
     */
    public LinkerSection get(String name)
    {
        for (LinkerSection section : sections)
        {
            if (section.name.equals(name))
                return section;
        }
        return null;
    }
}
