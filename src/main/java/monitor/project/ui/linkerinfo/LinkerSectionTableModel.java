/*
 * Table model that lists linker sections, kept sorted by base address, in three columns: name,
 * memory device and formatted address range. Each change adds rows through addSection or removes
 * them from the list, then calls updateView. That method re-validates every row for overlapping
 * ranges and duplicate names, stores the results in each row's LinkerSectionModel flags, reports
 * the overall result to the memory settings card and refreshes the table. getIsValidAt exposes the
 * per-cell flags, and getLinkerSections returns the rows in their sorted order.
 */
package monitor.project.ui.linkerinfo;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import monitor.Util;
import monitor.misc.NumberFormat;
import monitor.project.program.LinkerSection;
import monitor.project.program.LinkerSections;
import monitor.project.ui.cards.MemorySettingsCard;

public class LinkerSectionTableModel extends AbstractTableModel
{
    public static final int COL_ID_SECTION_NAME            =0;

    public static final int COL_ID_MEMORY_COMPONENT        =1;

    public static final int COL_ID_ADDRESS_RANGE           =2;

    private static final String[] COLUMN_NAMES = {"Section Name", "Memory Device", "Address Range"};

    /**
     * Row wrappers, sorted by base address; rows with equal base addresses keep their insertion
     * order.
     */
    private final List<LinkerSectionModel> sectionsModel = new ArrayList<LinkerSectionModel>();

    private final MemorySettingsCard memCard;

    public LinkerSectionTableModel(MemorySettingsCard memCard)
    {
        this.memCard = memCard;
    }

    /**
     * Replaces all rows; sections are inserted one at a time so they end up sorted whatever the
     * input order, then all rows are validated once.
     */
    public void init(LinkerSections linkerSections)
    {
        sectionsModel.clear();
        for (LinkerSection section : linkerSections)
        {
            addSection(section);
        }
        updateView();
    }

    /**
     * Builds a new collection of the given type from the rows in base-address order.
     */
    public LinkerSections getLinkerSections(LinkerSections.Type type)
    {
        List<LinkerSection> sections = new ArrayList<LinkerSection>();
        
        for(LinkerSectionModel sectionModel : sectionsModel)
        {
            sections.add(sectionModel.section);
        }

        return new LinkerSections(type, sections);
    }

    /**
     * Null is ignored without refreshing the view.
     */
    public void add(LinkerSection newSection)
    {
        if (newSection == null)
        {
            return;
        }

        addSection(newSection);
        updateView();
    }

    /**
     * Rows past the end are ignored; the remaining rows are re-validated because removing one can
     * clear an overlap or a duplicate.
     */
    public void remove(int row)
    {
        if(row >= this.getRowCount())
        {
            return;
        }

        sectionsModel.remove(row);
        updateView();
    }

    /**
     * Replaces a row by removing it and inserting the new section at its sorted position, so its
     * row index may change. An equal section leaves the table untouched and skips re-validation.
     */
    public void update(int row, LinkerSection newSection)
    {
        if(row >= this.getRowCount() || newSection == null)
        {
            return;
        }

        final LinkerSectionModel model = sectionsModel.get(row);

        if (newSection.equals(model.section))
        {
            return;
        }

        sectionsModel.remove(row);
        add(newSection);
    }

    /**
     * Per-cell validity from the last validation; the device column is valid whenever a connection
     * is set, and unknown columns count as invalid.
     */
    public boolean getIsValidAt(int row, int col)
    {
        final LinkerSectionModel sec = sectionsModel.get(row);

        switch(col)
        {
            case COL_ID_SECTION_NAME:
                return sec.validName;

            case COL_ID_MEMORY_COMPONENT:
                return (sec.section.memoryConnection != null);

            case COL_ID_ADDRESS_RANGE:
                return sec.validRange;

            default:
                return false;
        }
    }

    @Override
    public int getColumnCount()
    {
        return COLUMN_NAMES.length;
    }

    @Override
    public String getColumnName(int col)
    {
        return COLUMN_NAMES[col];
    }

    @Override
    public int getRowCount()
    {
        if (sectionsModel == null)
        {
            return 0;
        }
        else
        {
            return sectionsModel.size();
        }
    }

    @Override
    public Object getValueAt(int row, int col) {
        final LinkerSectionModel model = sectionsModel.get(row);

        switch(col)
        {
            case COL_ID_SECTION_NAME:
                return model.section.name;

            // Shows the name of the component behind the connection's slave interface, or null
            // when no device is set.
            case COL_ID_MEMORY_COMPONENT:
                if (model.section.memoryConnection != null)
                {
                    return model.section.memoryConnection.getSlaveInterface().getComponent().getName();
                }
                else
                {
                    return null;
                }

            // Both ends are inclusive and formatted like the dialog's fields, joined by " - ".
            case COL_ID_ADDRESS_RANGE:
                return Util.convertToString(model.section.baseAddress, 4, NumberFormat.UNSIGNED_HEXADECIMAL, true, true) + " - " +
                        Util.convertToString(model.section.endAddress, 4, NumberFormat.UNSIGNED_HEXADECIMAL, true, true);

            default:
                return null;
        }
    }

    public LinkerSection getSectionAt(int row)
    {
        if(row >= getRowCount())
        {
            return null;
        }

        return sectionsModel.get(row).section;
    }

    /**
     * Only a strictly smaller base address inserts earlier, so a second section at 0x100 lands
     * after the existing 0x100 row.
     */
    private void addSection(LinkerSection section)
    {
        if (sectionsModel == null || section == null)
        {
            return;
        }

        final LinkerSectionModel model = new LinkerSectionModel(section);

        // Insert before the first section with a higher base address so the list stays sorted by base address
        for (int i = 0; i < this.getRowCount(); ++i)
        {
            if (section.baseAddress.compareTo(sectionsModel.get(i).section.baseAddress) < 0)
            {
                sectionsModel.add(i, model);
                return;
            }
        }

        // No section has a higher base address, so append at the end.
        sectionsModel.add(model);
    }

    /**
     * Validate regions for both name and address overlapping 
     */
    private void validateRegions()
    {
        // All flags are reset first, so each row's marks reflect only the current set of sections.
        boolean namesAreValid  = true;
        boolean rangesAreValid = true;

        final int size = this.getRowCount();

        for (int i = 0; i < size; ++i)
        {
            final LinkerSectionModel curModel = sectionsModel.get(i);
            curModel.validRange = true;
            curModel.validName  = true;
        }

        // Zero or one row cannot overlap or clash, so the card is told that both are valid.
        if (size <= 1)
        {
            memCard.updateFieldValidity(namesAreValid, rangesAreValid);
            return;
        }

        // Check that sections do not overlap, comparing each with the earlier section that ends last
        LinkerSectionModel curModel = sectionsModel.get(0);

        // Example: A 0x000-0x3FF, B 0x100-0x1FF, C 0x200-0x2FF. B overlaps A and both are marked;
        // B ends first, so A stays the reference, and C is then compared with A, which marks A and
        // C.
        for (int i = 1; i < size; ++i)
        {
            final LinkerSectionModel nextModel = sectionsModel.get(i);

            // Relies on the base-address order, so each section is compared with the earlier
            // section that ends last. End addresses are inclusive: 0x000-0x0FF followed by
            // 0x0FF-0x1FF counts as overlapping, and both rows are marked.
            if (curModel.section.endAddress.compareTo(nextModel.section.baseAddress) != -1)
            {
                curModel.validRange = false;
                nextModel.validRange = false;
                rangesAreValid = false;
            }

            if (nextModel.section.endAddress.compareTo(curModel.section.endAddress) > 0)
            {
                curModel = nextModel;
            }
        }

        // Check for duplicate names
        for (int i = 0; i < size - 1; ++i)
        {
            for (int j = i + 1; j < size; ++j)
            {
                final LinkerSectionModel first  = sectionsModel.get(i);
                final LinkerSectionModel second = sectionsModel.get(j);
                
                if (first.section.name.equals(second.section.name))
                {
                    first.validName = false;
                    second.validName = false;
                    namesAreValid = false;
                }
            }
        }

        memCard.updateFieldValidity(namesAreValid, rangesAreValid);
    }

    /**
     * Validation runs before the change event, so listeners that read the table after the event
     * see the new flags.
     */
    private void updateView()
    {
        validateRegions();
        fireTableDataChanged(); // updates the table's view
    }

    /**
     * Pairs a section with the validity flags that validateRegions sets; both flags start true.
     */
    private static final class LinkerSectionModel
    {
        public final LinkerSection section;

        public boolean validName;

        public boolean validRange;

        public LinkerSectionModel(LinkerSection section)
        {
            this.section = section;
            this.validName = true;
            this.validRange = true;
        }


    }
}
