/*
 * Reads and writes the XML files that hold a project, a list of preloaders, a sample system or a
 * sample program. Every loader runs the same sequence: loadXMLDocument parses the file and
 * rewrites its file paths against the file's own folder, the loader finds its own root element,
 * and loadFileVersion reads that root's version. The element and the version then go to the
 * constructors of System, Program, SampleText and SampleProgram, which read their own parts. A
 * sample program is attached only to sample systems that Globals.gSampleStore already holds, so
 * those systems must be loaded before it. saveProject works the other way: it builds a new
 * document, lets Project.save fill it, converts paths with the flag set to true, and writes the
 * result through the config_file.xsl stylesheet.
 */
package monitor.globals;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import monitor.Logger;
import monitor.Util;
import monitor.architecture.Architecture;
import monitor.architecture.nios2.AMPFileSerializeException;
import monitor.globals.samples.SampleProgram;
import monitor.globals.samples.SampleSystem;
import monitor.globals.samples.SampleText;
import monitor.project.Project;
import monitor.project.program.LinkerSections;
import monitor.project.program.Program;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Every member is static, and the tag and attribute names listed below set the XML layout that the
 * loaders read and saveProject writes.
 */
public class AMPFile 
{
	/**
	 * The extension is stored without the leading dot.
	 */
	public static final String AMP_PROJECT_FILE_EXTENSION = "amp";
	
	/**
	 * There are four root tags, one for each kind of file; each loader looks only for the one that
	 * matches its own kind.
	 */
	public static final String XML_AMP_PROJECT_ELEMENT = "intel_fpga_monitor_program_project";
	public static final String XML_AMP_PRELOADERS_ELEMENT = "intel_fpga_monitor_program_preloaders";
	public static final String XML_AMP_SAMPLE_PROGRAM_ELEMENT = "intel_fpga_monitor_program_sample_program";
	public static final String XML_AMP_SAMPLE_SYSTEM_ELEMENT = "intel_fpga_monitor_program_sample_system";
	
	/**
	 * The preloaders are appended to the caller's list, which is never cleared first, so calling
	 * this twice adds every entry twice. Each preloader element becomes one Preloader built from
	 * its board, srec and breakpoint text, with true as the last argument.
	 */
	public static void loadPreloaders(File ampFile, List<Preloaders.Preloader> preloaders) throws AMPFileSerializeException
	{
		Document doc = loadXMLDocument(ampFile);
		Element elemPreloaderFile = Util.XMLGetElementByTag(doc, XML_AMP_PRELOADERS_ELEMENT);
		
		// The version is parsed only so that a bad attribute fails here; the value itself is
		// discarded, since the preloader elements are read the same way whatever the version.
		loadFileVersion(elemPreloaderFile);
				
		NodeList preloaderList = Util.XMLGetElementsByTag(elemPreloaderFile, XML_AMP_PRELOADER_ELEMENT, -1);
		for (int i=0; i<preloaderList.getLength(); i++)
		{
			Element elemPreloader = (Element) preloaderList.item(i);
			
			String board = Util.XMLGetElementTextByTag(elemPreloader, XML_AMP_BOARD_ELEMENT, false);
			String srec = Util.XMLGetElementTextByTag(elemPreloader, XML_AMP_SREC_ELEMENT, false);
			String breakpoint = Util.XMLGetElementTextByTag(elemPreloader, XML_AMP_BREAKPOINT_ELEMENT, false);
							
			Preloaders.Preloader preloader = new Preloaders.Preloader(board, srec, breakpoint, true);
			preloaders.add(preloader);			
		}		
	}
		
	/**
	 * Returns null, after logging an error, when the system section does not load as valid;
	 * callers must check for null before using the result.
	 */
	public static Project loadProject(String ampFilename) throws AMPFileSerializeException
	{
		File ampFile = new File(ampFilename);
		
		Document doc = loadXMLDocument(ampFile);
		Element elemProject = Util.XMLGetElementByTag(doc, XML_AMP_PROJECT_ELEMENT);
				
		Double ampFileVersion = loadFileVersion(elemProject);
		
		// Get the project name and directory
		int pathSeparatorIndex = ampFilename.lastIndexOf(Constants.PATH_SEPARATOR_CHAR);
		
		// For "C:/work/demo.amp" the last '/' is at index 7, which gives name "demo" and directory
		// "C:/work/". Only '/' counts as a separator. The file-name part must contain a '.',
		// because otherwise substring(0, -1) throws. With no '/' at all, the name starts at index
		// 0 and the directory is "".
		String name = ampFilename.substring(pathSeparatorIndex+1);
		name = name.substring(0, name.lastIndexOf('.'));
		String directory = ampFilename.substring(0, pathSeparatorIndex+1);
		
		// Get the name of the architecture and use that to look up the architecture
		// object (this has a list of available CPUs and boards)
		String archName = Util.XMLGetElementTextByTag(elemProject, XML_AMP_ARCHITECTURE_ELEMENT, false);
		Architecture arch = Architecture.getArchitectureByName(archName);
		
		// Load the system
		monitor.project.System system = new monitor.project.System(elemProject, ampFileVersion);
		// If the system didn't load correctly then cancel the loading of the project.
		if (!system.isValid())
		{
			Logger.error("ERROR: Loading project cancelled as the system information was not loaded.");
			return null;
		}
		
		// Load the program
		Element elemProgram = Util.XMLGetElementByTag(elemProject, XML_AMP_PROGRAM_ELEMENT);
		// The system has to be built first, because the program takes its cpu. The directory is
		// kept with its trailing '/'.
		Program program = new Program(elemProgram, ampFileVersion, arch, system.cpu, directory);
		
		// Create the Project object
		Project project = new Project(name, directory, arch, system, program, false);
			
		// Return the new project
		return project;		
	}
	
	/**
	 * Unlike loadProject, this method keeps no directory: every default program gets null in place
	 * of a directory, but still receives this system's cpu.
	 */
	public static SampleSystem loadSampleSystem(File ampFile) throws AMPFileSerializeException
	{			
		Document doc = loadXMLDocument(ampFile);
		
		Element elemSampleSystem = Util.XMLGetElementByTag(doc, XML_AMP_SAMPLE_SYSTEM_ELEMENT);
		
		Double ampFileVersion = loadFileVersion(elemSampleSystem);
		
		SampleText sampleText = SampleText.load(elemSampleSystem);
		
		// Get the name of the architecture and use that to look up the architecture
		// object (this has a list of available CPUs and boards)
		String archName = Util.XMLGetElementTextByTag(elemSampleSystem, XML_AMP_ARCHITECTURE_ELEMENT, false);
		Architecture arch = Architecture.getArchitectureByName(archName);
		
		// Load the system
		monitor.project.System system = new monitor.project.System(elemSampleSystem, ampFileVersion);
		
		List<Program> programDefaults = new ArrayList<>();
		
		// Load the associated default programs
		NodeList programList = Util.XMLGetElementsByTag(elemSampleSystem, XML_AMP_PROGRAM_ELEMENT, -1);
		// Each program element in the file becomes one default program, kept in the same order as
		// in the document.
		for (int i=0; i<programList.getLength(); i++)
		{
			Element elemProgram = (Element) programList.item(i);
			Program program = new Program(elemProgram, ampFileVersion, arch, system.cpu, null);
			programDefaults.add(program);
		}
		
		return new SampleSystem(arch, sampleText, system, programDefaults);
	}
	
	/**
	 * Returns nothing. Each SampleProgram it builds goes, through addSampleProgram, into the
	 * sample systems already held in Globals.gSampleStore, and a program that matches none of them
	 * is built and then dropped.
	 */
	public static void loadSampleProgram(File ampFile) throws AMPFileSerializeException
	{
		Document doc = loadXMLDocument(ampFile);
		
		Element elemSampleProgram = Util.XMLGetElementByTag(doc, XML_AMP_SAMPLE_PROGRAM_ELEMENT);
		Double ampFileVersion = loadFileVersion(elemSampleProgram);
		
		SampleText sampleText = SampleText.load(elemSampleProgram);
				
		// For each architecture list the associated systems and default programs
		NodeList elemArchVersionList = Util.XMLGetElementsByTag(doc, XML_AMP_ARCH_VERSION_ELEMENT, -1);
		if (elemArchVersionList.getLength() == 0)
			throw new AMPFileSerializeException("\nInvalid AMP file.\nMissing '" + XML_AMP_ARCH_VERSION_ELEMENT + "' element(s).");
		for (int i=0; i<elemArchVersionList.getLength(); i++)
		{
			// Every arch_version shares the same file version and the same SampleText instance.
			loadSampleProgramArchVersion((Element) elemArchVersionList.item(i), ampFileVersion, sampleText);
		}
	}
	
	/**
	 * Handles one arch_version. The associated systems and the system overrides may be missing,
	 * but the linker section type may not.
	 */
	private static void loadSampleProgramArchVersion(Element archVersion, Double ampFileVersion, SampleText sampleText) throws AMPFileSerializeException
	{
		// Get the name of the architecture and use that to look up the architecture
		// object (this has a list of available CPUs and boards)
		String archName = Util.XMLGetElementTextByTag(archVersion, XML_AMP_ARCHITECTURE_ELEMENT, false);
		Architecture arch = Architecture.getArchitectureByName(archName);
		
		// Get all related sample systems
		List<SampleSystem> associatedSampleSystems = new ArrayList<>();
		// This stays null when the associated_sample_systems element is missing. In that case the
		// exception is swallowed and the loop below is skipped, so the programs built later are
		// attached to no system.
		NodeList associatedSampleSystemsList = null;
		try {
			Element elemAssociatedSampleSystems = Util.XMLGetElementByTag(archVersion, XML_AMP_ASSOCIATED_SAMPLE_SYSTEMS_ELEMENT);
			associatedSampleSystemsList = Util.XMLGetElementsByTag(elemAssociatedSampleSystems, XML_AMP_ASSOCIATED_SAMPLE_SYSTEM_ELEMENT, -1);
		} catch (AMPFileSerializeException e) {
			// The element does not exist.
		}		
		if (associatedSampleSystemsList != null)
		{
			for (int i=0; i<associatedSampleSystemsList.getLength(); i++)
			{
				Element elemAssociatedSampleSystem = (Element) associatedSampleSystemsList.item(i);
				String associatedSampleSystemTitle = Util.XMLGetElementText(elemAssociatedSampleSystem);
				// The lookup is by title text. A title not yet in the store is skipped without any
				// message.
				SampleSystem associatedSampleSystem = Globals.gSampleStore.getSampleSystemByTitle(associatedSampleSystemTitle);
				if (associatedSampleSystem != null)
					associatedSampleSystems.add(associatedSampleSystem);
			}
		}
		
		// Get any system overrides
		monitor.project.System.SystemAMPInfo systemOverrides = null;
		// The overrides stay null when the element is missing, and SampleProgram receives that
		// null.
		try {
			Element elemSystemOverrides = Util.XMLGetElementByTag(archVersion, XML_AMP_SYSTEM_OVERRIDES_ELEMENT);
			systemOverrides = new monitor.project.System.SystemAMPInfo(elemSystemOverrides, ampFileVersion);		
		} catch (AMPFileSerializeException e) {
			// The element does not exist.
		}
		
		// Get the section type
		Element elemLinkerSectionType = Util.XMLGetElementByTag(archVersion, XML_AMP_LINKER_SECTION_TYPE_ELEMENT);
		String strLinkerSectionType = Util.XMLGetElementText(elemLinkerSectionType);
		// valueOf needs the text to match an enum constant name exactly, including case; any other
		// text throws IllegalArgumentException. For example, "Custom" sets
		// usesCustomLinkerSections to true.
		LinkerSections.Type linkerSectionType = LinkerSections.Type.valueOf(strLinkerSectionType);
		boolean usesCustomLinkerSections = linkerSectionType.equals(LinkerSections.Type.Custom);
		
		// Load the associated default programs
		NodeList programList = Util.XMLGetElementsByTag(archVersion, XML_AMP_PROGRAM_ELEMENT, -1);
		for (int i=0; i<programList.getLength(); i++)
		{
			Element elemProgram = (Element) programList.item(i);
			// No cpu and no directory are given, because one sample program can serve several
			// systems with different CPUs.
			Program program = new Program(elemProgram, ampFileVersion, arch, null, null);

			// The program element is passed on only for the Custom type, so that SampleProgram can
			// read the custom section layout from it; for any other type it receives null.
			Element elemProgramForCustomLinkerSections = usesCustomLinkerSections ? elemProgram : null;
			SampleProgram sampleProgram = new SampleProgram(program, sampleText, linkerSectionType, elemProgramForCustomLinkerSections, ampFileVersion, systemOverrides);
			
			// Add this sample program to all associated sample systems
			for (SampleSystem sampleSystem : associatedSampleSystems)
				sampleSystem.addSampleProgram(sampleProgram);
		}
	}
	
	/**
	 * Used only for saving, where a new empty document is built, so no parser features are set
	 * here.
	 */
	private static DocumentBuilder createDocumentBuilder() throws AMPFileSerializeException
	{
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();

		DocumentBuilder docBuilder;
		try {
			docBuilder = docFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new AMPFileSerializeException("Could not create DocumentBuilder. (" + e + ")");
		}
		
		return docBuilder;
	}
	
	private static Document loadXMLDocument(File ampFile) throws AMPFileSerializeException
	{
		Document doc;
		
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		
		try {
			
			// These calls turn off DTD loading and external entity resolution. The first two are
			// parser-specific features, and if the parser does not support them setFeature throws
			// ParserConfigurationException, which is wrapped below.
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// Do not resolve external entities
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			// Parse failures, read failures and configuration failures are each wrapped in
			// AMPFileSerializeException, with the cause's text appended.
			doc = docBuilder.parse(ampFile);

		} catch (SAXException e) {
			throw new AMPFileSerializeException("Error parsing amp file. (" + e + ")");
		} catch (IOException e) {
			throw new AMPFileSerializeException("Error reading amp file. (" + e + ")");
		} catch (ParserConfigurationException e) {
			throw new AMPFileSerializeException("Error reading amp file. (" + e + ")");
		} 
		
		// Normalising merges adjacent text nodes, so element text is read as a single string.
		doc.normalizeDocument();
		
		// getParentFile returns null for a File with no parent part, such as a bare "demo.amp", so
		// the file must be given with a folder. The absolute path has no trailing '/'.
		String currentPathStr = ampFile.getParentFile().getAbsolutePath();
		Util.processXMLDocFilePaths(doc, currentPathStr, false);
			
		return doc;
	}
	
	private static Double loadFileVersion(Element elemRoot)
	{
		// A missing or non-numeric attribute makes parseDouble throw NumberFormatException, which
		// is unchecked and so does not become an AMPFileSerializeException.
		return Double.parseDouble(elemRoot.getAttribute(XML_AMP_FILE_VERSION_ATTRIBUTE));
	}
		
	public static Project saveProject(Project project) throws AMPFileSerializeException
	{
		DocumentBuilder docBuilder = createDocumentBuilder();

		Document doc = docBuilder.newDocument();
				
		Element ampElement = doc.createElement(XML_AMP_PROJECT_ELEMENT);
		// Every saved file is marked with the current version, whatever version the project was
		// loaded from.
		ampElement.setAttribute(XML_AMP_FILE_VERSION_ATTRIBUTE, XML_AMP_FILE_CURRENT_VERSION);
		Element elemRoot = (Element) doc.appendChild(ampElement);
		
		// The Project that save returns is what this method hands back to its caller.
		Project newProject = project.save(doc, elemRoot);
		
		doc.normalizeDocument();
		
		// Paths are converted only after the whole tree is built, so that paths written by
		// project.save are included. For "C:/work/demo.amp" the base is "C:/work", with no
		// trailing '/', which matches the form used when loading. A filename without '/' makes
		// substring(0, -1) throw.
		Util.processXMLDocFilePaths(doc, project.filename.substring(0, project.filename.lastIndexOf(Constants.PATH_SEPARATOR_CHAR)), true);
		
		TransformerFactory	xmlTransFactory = TransformerFactory.newInstance();
		// The stylesheet is found relative to Project's package and sets the layout of the output.
		InputStream configFileXSLStream = Project.class.getResourceAsStream("config_file.xsl");
		StreamSource configFileXSL = new StreamSource(configFileXSLStream);
		
		Transformer xmlTransformer;
		try {
			xmlTransformer = xmlTransFactory.newTransformer(configFileXSL);
		} catch (TransformerConfigurationException e) {
			throw new AMPFileSerializeException("Could not create Transformer. (" + e + ")");
		} finally {
			// The stream is closed in finally whether or not the Transformer was created. A close
			// failure is ignored, because newTransformer has already consumed the stream.
			try {
				if (configFileXSLStream != null)
					configFileXSLStream.close();
			} catch (IOException e) {
				// The stylesheet has already been read; nothing more to do.
			}
		}
		
		DOMSource domSource = new DOMSource(doc);
		// The file at project.filename is overwritten, and nothing is written if the transform
		// fails.
		StreamResult xmlStream = new StreamResult(new File(project.filename));
		
		try {
			xmlTransformer.transform(domSource, xmlStream);
		} catch (TransformerException e) {
			throw new AMPFileSerializeException("Could not transform XML to file output stream. (" + e + ")");
		}
		
		return newProject;	
	}
	
	
	/**
	 * The version is written as text and read back through parseDouble, so "1.0" is read as 1.0.
	 */
	public static String XML_AMP_FILE_VERSION_ATTRIBUTE = "version";
	public static String XML_AMP_FILE_CURRENT_VERSION = "1.0";
	
	public static final String XML_AMP_ARCHITECTURE_ELEMENT = "architecture";
	
	// Pre-compiled programs
	public static final String XML_AMP_PROGRAMS_ELEMENT = "programs";
	/**
	 * These three are the children of each preloader element that loadPreloaders reads. The board
	 * tag is declared in the system group below.
	 */
	public static final String XML_AMP_PRELOADER_ELEMENT = "preloader";
	public static final String XML_AMP_SREC_ELEMENT = "srec";
	public static final String XML_AMP_BREAKPOINT_ELEMENT = "breakpoint";
	
	// Sample text/instructions
	public static final String XML_AMP_SAMPLE_TEXT = "sample_text";
	/**
	 * None of the sample text tags are read in this class.
	 */
	public static final String XML_AMP_SAMPLE_TEXT_TITLE = "sample_title";
	public static final String XML_AMP_SAMPLE_TEXT_DISPLAY_TITLE = "sample_display_title";
	public static final String XML_AMP_SAMPLE_TEXT_DESCIPTION = "sample_description";
	public static final String XML_AMP_SAMPLE_TEXT_DETAILS = "sample_details";
	public static final String XML_AMP_SAMPLE_DOC_FILENAME = "sample_doc";
	
	// Architecture version info for sample programs
	public static final String XML_AMP_ARCH_VERSION_ELEMENT = "arch_version";
	/**
	 * An arch_version may hold associated_sample_systems, each containing associated_sample_system
	 * elements whose text is a sample system title.
	 */
	public static final String XML_AMP_ASSOCIATED_SAMPLE_SYSTEMS_ELEMENT = "associated_sample_systems";
	public static final String XML_AMP_ASSOCIATED_SAMPLE_SYSTEM_ELEMENT = "associated_sample_system";
	public static final String XML_AMP_LINKER_SECTION_TYPE_ELEMENT = "linker_sections_type";
	public static final String XML_AMP_SYSTEM_OVERRIDES_ELEMENT = "system_overrides";
	public static final String XML_AMP_SAMPLE_SYSTEM_TITLE_ELEMENT = "sample_system_title";
	
	// Program
	public static final String XML_AMP_PROGRAM_ELEMENT = "program";
	public static final String XML_AMP_PROGRAM_TYPE_ELEMENT = "type";
	public static final String XML_AMP_SOURCE_FILES_ELEMENT = "source_files";
	public static final String XML_AMP_SOURCE_FILE_ELEMENT = "source_file";
	public static final String XML_AMP_HEADER_FILE_ELEMENT = "header_file";
	
	public static final String XML_AMP_PROGRAM_OPTIONS_ELEMENT = "options";
	public static final String XML_AMP_PROGRAM_OPTION_START_SYMBOL_ELEMENT = "start_symbol";
	public static final String XML_AMP_PROGRAM_OPTION_COMPILER_FLAGS_ELEMENT = "compiler_flags";
	public static final String XML_AMP_PROGRAM_OPTION_LINKER_FLAGS_ELEMENT = "linker_flags";
	public static final String XML_AMP_PROGRAM_OPTION_EMULATE_UNIMPL_INSTRS_ELEMENT = "emulate_unimpl_instructions";
	public static final String XML_AMP_PROGRAM_OPTION_USE_SMALL_C_LIBRARY_ELEMENT = "use_small_c_library";
	public static final String XML_AMP_PROGRAM_OPTION_BSP_TCL_SCRIPT = "bsp_settings_tcl_script";

	public static final String XML_AMP_PROGRAM_LINKER_SECTIONS_ELEMENT = "linker_sections";
	/**
	 * The linker section type is stored as an attribute on linker_sections, but
	 * loadSampleProgramArchVersion reads it from the linker_sections_type child element instead.
	 */
	public static final String XML_AMP_PROGRAM_LINKER_SECTIONS_TYPE_ATTRIBUTE = "type";
	public static final String XML_AMP_PROGRAM_LINKER_SECTION_ELEMENT = "linker_section";
	public static final String XML_AMP_PROGRAM_LINKER_SECTION_NAME_ATTRIBUTE = "name";
	public static final String XML_AMP_PROGRAM_LINKER_SECTION_MEM_DEVICE_ELEMENT = "memory_device";
	public static final String XML_AMP_PROGRAM_LINKER_SECTION_BASE_ADDRESS_ELEMENT = "base_address";
	public static final String XML_AMP_PROGRAM_LINKER_SECTION_END_ADDRESS_ELEMENT = "end_address";
	public static final String XML_AMP_PROGRAM_LINKER_SECTION_REQUIRED_ELEMENT = "required_section";
	public static final String XML_AMP_PROGRAM_LINKER_SECTION_FIXED_BASE_ADDRESS_ELEMENT = "fixed_base_address";
		
		
	
	
	// System (including system info, cable, processor, terminal and board)
	public static final String XML_AMP_SYSTEM_ELEMENT = "system";
	public static final String XML_AMP_SYSTEM_INFO_ELEMENT = "system_info";
	public static final String XML_AMP_SYSTEM_SOF_ELEMENT = "system_sof";
	public static final String XML_AMP_CABLE_ELEMENT = "cable";
	public static final String XML_AMP_CPU_ELEMENT = "processor";
	public static final String XML_AMP_RESET_CPU_DURING_LOAD_ELEMENT = "reset_processor_during_load";
	public static final String XML_AMP_TERMINAL_ELEMENT = "terminal";
	public static final String XML_AMP_BOARD_ELEMENT = "board";
}
