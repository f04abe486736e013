package monitor.systeminfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This is a simple class for the most basic operations: Storing a
 * representation of the Qsys system in a System object.
 */
public class SopcinfoSpecifiedSystemInfo extends SystemInfo {

    protected SopcinfoSpecifiedSystemInfo(String systemFileName)
            throws FileNotFoundException, IOException, SystemInfoParseException {
        super(systemFileName);
        return;
    }

    protected SopcinfoSpecifiedSystemInfo() {
        return;
    }

    @Override
    protected void load() throws FileNotFoundException, IOException, SystemInfoParseException {
        File sysFile = new File(this.systemFileName);
        // The .amp name is the full file name plus a suffix, so "sys.sopcinfo" is paired with
        // "sys.sopcinfo.amp".
        File ampSysFile = new File(this.systemFileName + ".amp");

        // A directory with this name is reported as not found, the same as a missing path.
        if (!sysFile.exists() || !sysFile.isFile()) {
            throw new FileNotFoundException("The specified sopcinfo file, '" + this.systemFileName + "', was not found.");
        }

        // If there is a .amp file, and it is newer than the .sopcinfo file,
        // use it instead.
        if (ampSysFile.exists() && ampSysFile.isFile()) {
            // Strictly newer only. With equal timestamps the .sopcinfo file is kept.
            if (ampSysFile.lastModified() > sysFile.lastModified()) {
                sysFile = ampSysFile;
            }
        }

        NodeList nodeList;
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            // Disable loading external DTD grammars.
            docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
            docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // Do not resolve external entities.
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docFactory.setXIncludeAware(false);
            docFactory.setExpandEntityReferences(false);

            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(sysFile);
            doc.normalizeDocument();

            nodeList = doc.getElementsByTagName("EnsembleReport");
        }
        catch (ParserConfigurationException e) {
            throw new SystemInfoParseException("Error creating a Document representation for Qsys system information file. (" +
                    e + ")");
        }
        catch (SAXException e) {
            throw new SystemInfoParseException("Error parsing Qsys system information file. (" +
                    e + ")");
        }
        catch (IOException e) {
            // Read failures stay an IOException so callers can tell them apart from format errors,
            // which become SystemInfoParseException.
            throw new IOException("Error reading Qsys system information file. (" +
                    e + ")");
        }

        // Exactly one EnsembleReport element is accepted. A file with none, or with several, is
        // rejected.
        if (nodeList.getLength() != 1) {
            throw new SystemInfoParseException("Invalid configuration file. Expected one system element.");
        }

        Element rootElement = (Element) nodeList.item(0);

        extractSystemComponents(rootElement);

        return;
    }

    private void extractSystemComponents(Element rootElement)
            throws SystemInfoParseException, IOException {
        NodeList moduleElements = rootElement.getElementsByTagName("module");
        SystemComponent component = null;
        ArrayList<ProcessorInfo> processorInfoArray = new ArrayList<>();

        for (int i = 0; i < moduleElements.getLength(); i++) {
            // Modules are visited in document order at any depth under the root, so allComponents
            // follows file order.
            Element moduleElement = (Element) moduleElements.item(i);
            String kind = moduleElement.getAttribute("kind");
            String name = moduleElement.getAttribute("name");

            // DOM getAttribute returns an empty string for an absent attribute. Modules lacking
            // kind or name are skipped entirely and never reach allComponents.
            if (kind == null || kind.length() == 0 || name == null || name.length() == 0) { // end if the info needed to identify the part was not found
                continue;
            }

            if (kind.equals("altera_nios2_qsys") || kind.equals("altera_nios2") || kind.equals("altera_nios2_gen2")) {
                component = handleNiosIIProcessorComponent(moduleElement);
                // Now that the Processor component exists, store the procressorInfo
                processorInfoArray.add(new ProcessorInfo(moduleElement, (ProcessorComponent) component));
                // For all Avalon Nios II processors extract JTAG info
                handleJTAGComponent((JTAGComponent) component, moduleElement);
            } else if (kind.equals("arm_a9")) {
                component = handleArmA9ProcessorComponent(moduleElement);
                // Now that the Processor component exists, store the procressorInfo
                processorInfoArray.add(new ProcessorInfo(moduleElement, (ProcessorComponent) component));
            } else if (kind.equals("altera_avalon_jtag_uart")) {
                component = new JTAGUARTTerminalComponent(name);
                handleJTAGComponent((JTAGComponent) component, moduleElement);
            } else if (kind.equals("altera_avalon_sysid_qsys") || kind.equals("altera_avalon_sysid")) { // Found the system ID?
                component = handleSystemIDComponent(moduleElement);
                // Now that the systemID exists, store the component info.
                systemIDComponents.add((SystemIDComponent) component);
            } else if (kind.equals("altera_avalon_onchip_memory2")) {
                component = handleOnchipMemoryComponent(moduleElement);
            }
            else { // There is no special handling required for this component
                // because no internal information about the component of that
                // kind is reused.
                component = new PeripheralComponent(name);
            }

            if (component != null) {

                // Extract the slave interfaces for each component, except NiosII Processors.
                // (Extracting and storing masterInterface amd slaveConnections info will
                // require all the components to exist so that a reference to the slave
                // component can be retrieved).
                // There is one special case and that is that the ARM processor does not store the interface info here
                // for the DDR3 and Onchip Memory devices as I have faked the existence of these devices as part of the
                // processor, and did not find interface info for them included in the file.
                if (!(component instanceof NiosIIProcessorComponent)) {
                    // Must run before any connection extraction, because extractConnections looks
                    // up these slave interfaces by name.
                    extractSlaveInterfaces(moduleElement, component);
                }

                allComponents.add(component);
            }
        }

        // Now that all components exist extract master info, which results
        // in the connections being added.
        for (ProcessorInfo processorInfo : processorInfoArray) {
            // Runs only after the module loop, because getComponentByName must find slave modules
            // that appear later in the file than the processor.
            extractConnections(processorInfo.processorElement, processorInfo.component);
        }

        return;
    }

    private void extractSlaveInterfaces(Element moduleElement, SystemComponent component) {
        NodeList interfaceElements = moduleElement.getElementsByTagName("interface");

        // Cycle through the interface elements
        for (int i = 0; i < interfaceElements.getLength(); i++) {
            Element interfaceElement = (Element) interfaceElements.item(i);
            String name = interfaceElement.getAttribute("name");
            String kind = interfaceElement.getAttribute("kind");

            // See if this is a slave interface
            if ((kind != null) && (kind.contentEquals("avalon_slave") || kind.contentEquals("altera_axi_slave")) &&
                // Skip the ARM_A9_HPS component's slave interfaces that connect to the DDR3 Memory and on chip memory.
                ((!component.getName().equalsIgnoreCase("ARM_A9_HPS_axi_ocram")) && (!component.getName().equalsIgnoreCase("ARM_A9_HPS_axi_sdram")))) {
                SystemComponentSlaveInterface slaveInterface = new SystemComponentSlaveInterface(name, component);

                // Extract properties of slaves
                // First see if this slave device was a memory or peripheral (and thus can be determined be
                // parsing parameters for the interface, and cannot be determined by just looking at the name).
                // First check the parameter elements.
                NodeList parameterElements = interfaceElement.getElementsByTagName("parameter");
                for (int j = 0; j < parameterElements.getLength(); j++) {
                    Element parameterElement = (Element) parameterElements.item(j);
                    String parameter = parameterElement.getAttribute("name");
                    if (parameter != null) {
                        NodeList valueElements = parameterElement.getElementsByTagName("value");
                        // Only the first value element is read. A parameter without one is
                        // ignored.
                        Element valueElement = (Element) valueElements.item(0);
                        String value = null;
                        try {
                            value = (valueElement != null) ? valueElement.getTextContent() : null;
                        } catch (DOMException e) {
                        }

                        if (value != null) {
                            // Only the exact, case-sensitive text "true" or "1" marks the
                            // interface as memory.
                            if (parameter.contentEquals("isMemoryDevice") && (value.contentEquals("true") || value.contentEquals("1"))) {
                                slaveInterface.setIsMemory();
                            }
                        }
                    }
                }

                // Now check the assignment elements.
                NodeList assignmentElements = interfaceElement.getElementsByTagName("assignment");
                for (int j = 0; j < assignmentElements.getLength(); j++) {
                    Element assignmentElement = (Element) assignmentElements.item(j);
                    NodeList valueElements = assignmentElement.getElementsByTagName("value");
                    Element valueElement = (Element) valueElements.item(0);
                    String value = null;
                    NodeList nameElements = assignmentElement.getElementsByTagName("name");
                    Element nameElement = (Element) nameElements.item(0);
                    String assignmentName = null;
                    try {
                        value = valueElement.getTextContent();
                        assignmentName = nameElement.getTextContent();
                    } catch (DOMException e) {
                    }

                    if (value != null) {
                        // Same rule as for parameters: the assignment must name
                        // embeddedsw.configuration.isMemoryDevice, and its value must be "true" or
                        // "1".
                        if (assignmentName.contentEquals("embeddedsw.configuration.isMemoryDevice") && (value.contentEquals("true") || value.contentEquals("1"))) {
                            slaveInterface.setIsMemory();
                        }

                    }
                }
            }
        }

        return;
    }

    private void extractConnections(Element moduleElement, ProcessorComponent masterComponent) {
        NodeList interfaceElements = moduleElement.getElementsByTagName("interface");

        // Cycle through the interface elements
        for (int i = 0; i < interfaceElements.getLength(); i++) {
            Element interfaceElement = (Element) interfaceElements.item(i);
            String name = interfaceElement.getAttribute("name");
            String kind = interfaceElement.getAttribute("kind");

            // See if this master interface can be used to connect to slave interfaces
            if ((kind != null) && (kind.contentEquals("avalon_master") || kind.contentEquals("altera_axi_master"))) {
                // The master interface is registered even if none of its memory blocks produce a
                // connection.
                SystemComponentMasterInterface masterInterface = new SystemComponentMasterInterface(name, masterComponent);

                masterComponent.addMasterInterface(masterInterface);

                // Go through each memoryBlock tag
                NodeList memoryBlocks = interfaceElement.getElementsByTagName("memoryBlock");
                for (int j = 0; j < memoryBlocks.getLength(); j++) {
                    Element memoryBlock = (Element) memoryBlocks.item(j);

                    // Skip the memoryBlock if it is marked as a bridge.
                    Element isBridgeElement = (Element) memoryBlock.getElementsByTagName("isBridge").item(0);
                    // If the isBridge element is absent or unreadable, the exception is swallowed
                    // and the block is treated as not a bridge. Only the exact text "true" skips
                    // it.
                    try {
                        String isBridge = isBridgeElement.getTextContent();
                        if (isBridge.contentEquals("true")) {
                            continue;
                        }
                    } catch (Exception e) {
                    }

                    // Get moduleName
                    Element moduleNameElement = (Element) memoryBlock.getElementsByTagName("moduleName").item(0);

                    //Get slaveName
                    Element slaveNameElement = (Element) memoryBlock.getElementsByTagName("slaveName").item(0);

                    // Get baseAddress
                    Element baseAddressElement = (Element) memoryBlock.getElementsByTagName("baseAddress").item(0);

                    // Get span
                    Element spanElement = (Element) memoryBlock.getElementsByTagName("span").item(0);

                    // Now extract data if possible. Otherwise skip this memory block.
                    String moduleName = null;
                    String slaveName = null;
                    long baseAddress = 0;
                    long span = 0;
                    // Any missing element, or a base or span that is not a plain decimal long,
                    // skips the whole block. Long.parseLong rejects a hex string such as "0x1000".
                    try {
                        moduleName = moduleNameElement.getTextContent();
                        slaveName = slaveNameElement.getTextContent();
                        baseAddress = Long.parseLong(baseAddressElement.getTextContent());
                        span = Long.parseLong(spanElement.getTextContent());
                    } catch (Exception e) {
                        continue;
                    }

                    // Retrieve the slave component
                    SystemComponent slaveComponent = getComponentByName(moduleName);

                    // If the slave component is found, see if it has the specified slave interface,
                    // adding the new connection if it does.
                    if (slaveComponent != null) {
                        // A connection is made only when both the module name and its slave
                        // interface name resolve. Otherwise the block is dropped without error.
                        SystemComponentSlaveInterface slaveInterface = slaveComponent.getSlaveInterface(slaveName);
                        if (slaveInterface != null) {
                            SystemComponentInterfaceConnection newConnection = masterInterface.addSlaveConnection(slaveInterface, baseAddress, span);
                            // Every resolved slave gets a connection. Only terminals and system ID
                            // slaves are also registered on the processor. A later system ID
                            // connection replaces an earlier one.
                            if (slaveComponent instanceof TerminalComponent) {
                                masterComponent.addTerminalConnection(newConnection);
                            }
                            else if (slaveComponent instanceof SystemIDComponent) {
                                masterComponent.setSysIDConnection(newConnection);
                            }
                        }
                    }
                }
            }
        }

        return;
    }

    private ProcessorComponent handleArmA9ProcessorComponent(Element moduleElement) {
        // Create an ARM A9 Processor component
        String componentName = moduleElement.getAttribute("name");
        ArmA9ProcessorComponent component = new ArmA9ProcessorComponent(componentName);
        allProcessorComponents.add(component);
        armA9ProcessorComponents.add(component);

        // The JTAG hub ID of the Arm A9 processor is taken from the end of its name.
        if (moduleElement.getAttribute("name").endsWith("arm_a9_0")) {
            component.setJTAGHubInstanceID(0);
        }
        else if (moduleElement.getAttribute("name").endsWith("arm_a9_1")) {
            component.setJTAGHubInstanceID(1);
        }

        component.setResetAddress(0x00000000);
        component.setExceptionAddress(0x00000004);

        // Create an internal SystemComponentMasterInterface to simplify representing the slave devices and
        // in order to reuse code for the creation of the the SystemComponentInterfaceConnections for the
        // "displayed" connections shown to the user.
        SystemComponentMasterInterface internalAXIBus = new SystemComponentMasterInterface("_internal_AXI_Bus", component);
        component.addMasterInterface(internalAXIBus);

        // Add the DRAM as a slave
        // Note: The pairs lines with comment "This is faked part 1" and "This is faked part 2" replace
        // extracting the Slave Interfaces in the extractSlaveInterfaces routine for this
        // specific SystemComponent. If real info is ever placed in the .sopcinfo file
        // describing this slave, they can be replaced by extracting the slave interfaces.
        // (This is faked part 1)
        PeripheralComponent DDR3 = new PeripheralComponent("ARM_DDR3_SDRAM");
        // These memories are built here rather than read from the file. extractSlaveInterfaces
        // skips the matching ARM_A9_HPS_axi_ocram and ARM_A9_HPS_axi_sdram modules for this
        // reason.
        allComponents.add(DDR3);
        // (This is faked part 1)
        SystemComponentSlaveInterface DDR3SlaveInterface = new SystemComponentSlaveInterface("axi_slave", DDR3);
        DDR3SlaveInterface.setIsMemory();
        // (This is faked part 2)
        internalAXIBus.addSlaveConnection(DDR3SlaveInterface, 0x00000000, 0x40000000);

        // Add the on chip memory as a slave
        // Note: The pairs lines with comment "This is faked part 1" and "This is faked part 2" replace
        // extracting the Slave Interfaces in the extractSlaveInterfaces routine for this
        // specific SystemComponent. If real info is ever placed in the .sopcinfo file
        // describing this slave, they can be replaced by extracting the slave interfaces.
        // (This is faked part 1)
        PeripheralComponent onchip = new PeripheralComponent("ARM_onchip_memory");
        allComponents.add(onchip);
        // (This is faked part 1)
        SystemComponentSlaveInterface onchipSlaveInterface = new SystemComponentSlaveInterface("axi_slave", onchip);
        onchipSlaveInterface.setIsMemory();
        // (This is faked part 2)
        internalAXIBus.addSlaveConnection(onchipSlaveInterface, 0xFFFF0000L, 0x00010000);

        // Add a null terminal component
        // Each processor has it's own independent null terminal
        NullTerminalComponent nullTerminal = new NullTerminalComponent();
        allComponents.add(nullTerminal);
        // Add null terminal slave interface
        SystemComponentSlaveInterface nullTerminalSlaveInterface = new SystemComponentSlaveInterface("axi_slave", nullTerminal);
        // Connect the processor to the null terminal
        SystemComponentInterfaceConnection nullTerminalConnection = internalAXIBus.addSlaveConnection(nullTerminalSlaveInterface, 0x00000000, 0x00000000);
        // Make the null terminal be the default for the processor
        component.addTerminalConnection(nullTerminalConnection);


        // Add a Semihosting terminal component
        // Each processor has it's own independent Semihosting terminal
        SystemComponent semihostingComponent = new SemihostTerminalComponent("Semihosting");
        allComponents.add(semihostingComponent);
        // Add Semihost terminal slave interface
        SystemComponentSlaveInterface semihostingTerminalSlave = new SystemComponentSlaveInterface("axi_slave", semihostingComponent);
        // Connect the processor to the Semihost terminal
        SystemComponentInterfaceConnection semihostingConnection = internalAXIBus.addSlaveConnection(semihostingTerminalSlave, 0x00000000, 0x00000000);
        // Add the semihosting connection as another terminal for the processor.
        component.addTerminalConnection(semihostingConnection);

        return component;
    }

    private ProcessorComponent handleNiosIIProcessorComponent(Element moduleElement) {
        // Create and add a Nios II processor component
        NiosIIProcessorComponent component = new NiosIIProcessorComponent(moduleElement.getAttribute("name"));
        allProcessorComponents.add(component);
        niosIIProcessorComponents.add(component);

        // Get the parameter info that we need
        NodeList parameterElements = moduleElement.getElementsByTagName("parameter");

        // Cycle through the parameter elements
        for (int i = 0; i < parameterElements.getLength(); i++) {
            // getElementsByTagName matches every descendant parameter, including those nested
            // under interfaces. A name that occurs more than once is applied again, and the last
            // occurrence in document order wins.
            Element parameterElement = (Element) parameterElements.item(i);
            String name = parameterElement.getAttribute("name");
            NodeList valueElements = parameterElement.getElementsByTagName("value");
            Element valueElement = (Element) valueElements.item(0);
            String value = null;
            try {
                value = valueElement.getTextContent();
            } catch (DOMException e) {
            }

            // If provided, store the parameter value.
            if (name != null && name.length() != 0 && value != null && value.length() != 0) {
                if (name.equals("resetAbsoluteAddr")) {
                    // Parsed as decimal. A non-numeric value throws NumberFormatException, which
                    // nothing here catches, so the whole load fails.
                    component.setResetAddress(Long.parseLong(value));
                } else if (name.equals("exceptionAbsoluteAddr")) {
                    component.setExceptionAddress(Long.parseLong(value));
                } else if (name.equals("muldiv_divider") && value.equals("true")) {
                    component.setHardwareDivide();
                } else if (name.equals("muldiv_multiplierType") && !value.contains("None")) {
                    component.setHardwareMultiply();
                } else if (name.equals("debug_jtagInstanceID")) {
                    // Decimal only. A non-numeric value throws NumberFormatException out of the
                    // load.
                    component.setJTAGHubInstanceID(Integer.parseInt(value));
                }
            }
        }

        // Create an internal SystemComponentMasterInterface to simplify representing the slave devices and
        // in order to reuse code for the creation of the the SystemComponentInterfaceConnections for the
        // "displayed" connections shown to the user.
        SystemComponentMasterInterface fakeBus = new SystemComponentMasterInterface("_internal_Avalon_Bus", component);
        component.addMasterInterface(fakeBus);

        // Add a null terminal component
        // Each processor has it's own independent null terminal
        NullTerminalComponent nullTerminal = new NullTerminalComponent();
        allComponents.add(nullTerminal);
        // Add null terminal slave interface
        SystemComponentSlaveInterface nullTerminalSlaveInterface = new SystemComponentSlaveInterface("avalon_slave", nullTerminal);
        // Connect the processor to the null terminal
        SystemComponentInterfaceConnection nullTerminalConnection = fakeBus.addSlaveConnection(nullTerminalSlaveInterface, 0x00000000, 0x00000000);
        // Make the null terminal be the default for the processor
        component.addTerminalConnection(nullTerminalConnection);

        // Store the generation of the processor, based on the kind attribute.
        if (moduleElement.getAttribute("kind").contains("gen2")) {
            component.setGeneration(2);
        }
        else {
            component.setGeneration(1);
        }

        return component;
    }

    private void handleJTAGComponent(JTAGComponent component, Element moduleElement) {
        // Add new JTAGComponent to set of jtagComponents.
        this.jtagComponents.add(component);

        // Uses the module's path attribute rather than its name. If the attribute is absent, this
        // is an empty string.
        component.setComponentNameForSystemConsole(moduleElement.getAttribute("path"));

        return;
    }

    private OnchipMemoryComponent handleOnchipMemoryComponent(Element moduleElement) {
        // Create and return an On-chip Memory component
        OnchipMemoryComponent component = new OnchipMemoryComponent(moduleElement.getAttribute("name"));

        // Get the parameter info that we need
        NodeList parameterElements = moduleElement.getElementsByTagName("parameter");

        // Cycle through the parameter elements
        for (int i = 0; i < parameterElements.getLength(); i++) {
            Element parameterElement = (Element) parameterElements.item(i);
            String name = parameterElement.getAttribute("name");
            NodeList valueElements = parameterElement.getElementsByTagName("value");
            Element valueElement = (Element) valueElements.item(0);
            String value = null;
            try {
                value = valueElement.getTextContent();
            } catch (DOMException e) {
            }

            // If provided, store the parameter value.
            if (name != null && name.length() != 0 && value != null && value.length() != 0) {
                if (name.equals("autoInitializationFileName")) {
                    component.setAutoInitializationFileName(value);
                }
                else if (name.equals("initializationFileName")) {
                    component.setInitializationFileName(value);
                }
                else if (name.equals("initMemContent")) {
                    // matches requires the whole string to be "true", so "True" or "1" do not set
                    // the flag.
                    if (value.matches("true")) {
                        component.setInitMemContent();
                    }
                }
                else if (name.equals("useNonDefaultInitFile") && value.matches("true")) {
                    component.setUseNonDefaultInitFile();
                }
            }
        }

        return component;
    }

    private SystemIDComponent handleSystemIDComponent(Element moduleElement) {
        // Create and return a System ID Component component
        SystemIDComponent component = new SystemIDComponent(moduleElement.getAttribute("name"));

        // Get the parameter info that we need
        NodeList parameterElements = moduleElement.getElementsByTagName("parameter");

        // Cycle through the parameter elements
        for (int i = 0; i < parameterElements.getLength(); i++) {
            Element parameterElement = (Element) parameterElements.item(i);
            String name = parameterElement.getAttribute("name");
            NodeList valueElements = parameterElement.getElementsByTagName("value");
            Element valueElement = (Element) valueElements.item(0);
            String value = null;
            try {
                value = valueElement.getTextContent();
            } catch (DOMException e) {
            }

            // If provided, store the parameter value.
            if (name != null && name.length() != 0 && value != null && value.length() != 0) {
                // The id and timestamp are stored as the raw text from the file, without parsing.
                if (name.equals("id")) {
                    component.setID(value);
                }
                else if (name.equals("timestamp")) {
                    component.setTimestamp(value);
                }
            }
        }

        return component;
    }

    // Class to store a processor element, and corresponding system component
    // while getting through the diagram.
    public static class ProcessorInfo {
        public final Element processorElement;
        public final ProcessorComponent component;
        /**
         * Pairs the module element with its component so connections can be extracted in a second
         * pass, after every slave exists.
         */
        public ProcessorInfo(Element processorElement, ProcessorComponent component) {
            this.processorElement = processorElement;
            this.component = component;
        }
    }
}
