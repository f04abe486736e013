/*
 * Shows a program's linker sections in a table and lets the user add, edit and remove them through
 * popup menus, the Delete key and double-clicks. update pushes sections into the
 * LinkerSectionTableModel. Each accepted change goes through one reused LinkerSectionDialog, is
 * written back to the model, and switches the memory settings card to custom mode. Every model
 * event triggers tableChanged, which refits the three columns. Sections flagged isRequired can be
 * edited but never removed.
 */
package monitor.project.ui.linkerinfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import monitor.project.Project;
import monitor.project.program.LinkerSection;
import monitor.project.program.LinkerSections;
import monitor.project.ui.cards.MemorySettingsCard;
import monitor.ui.MenuBuilder;
import monitor.ui.components.Table;

import org.jdesktop.layout.GroupLayout;

public final class LinkerSectionsView extends JPanel implements TableModelListener {
  JScrollPane scrollPane;
  protected JPanel pnlContent;
  protected Table tblLinkerSections;
  protected LinkerSectionTableModel tblModel;
  protected LinkerSections linkerSections;
  protected JMenuItem menuItemHeaderAdd, menuItemBodyAdd, menuItemEdit, menuItemRemove;
  protected LinkerSectionDialog editDlg;
  protected Point popupMenuPoint;
  private final MemorySettingsCard memCard;

  /**
   * Builds no table, model, menus or dialog and leaves memCard null; every other method assumes
   * the other constructor ran.
   */
  public LinkerSectionsView() {
    memCard = null;
  }

  /**
   * Order matters: initComponents creates scrollPane and initLayout creates pnlContent and the
   * table before they are used here, and createMenuItems must precede the popup builders that add
   * those items.
   */
  public LinkerSectionsView(MemorySettingsCard memCard) {
    initComponents();
    initLayout();
    scrollPane.setViewportView(pnlContent);
    // pnlContent is not opaque, so the viewport shows through it; matching the panel's white keeps
    // the area below the table white.
    scrollPane.getViewport().setBackground(getBackground());
    this.memCard = memCard;
    tblModel = new LinkerSectionTableModel(memCard);
    tblModel.addTableModelListener(this);
    tblLinkerSections.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    tblLinkerSections.setFont(getFont());
    tblLinkerSections.getTableHeader().setReorderingAllowed(false);
    tblLinkerSections.setModel(tblModel);
    tblLinkerSections.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer());
    tblLinkerSections.getColumnModel().getColumn(1).setCellRenderer(new DefaultTableCellRenderer());
    tblLinkerSections.getColumnModel().getColumn(2).setCellRenderer(new DefaultTableCellRenderer());
    tblLinkerSections.sizeColumnToFit(0);
    tblLinkerSections.sizeColumnToFit(1);
    tblLinkerSections.sizeColumnToFit(2);
    // getSelectedRow yields -1 when nothing is selected, which deleteLinkerSectionOnRow ignores.
    tblLinkerSections.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_DELETE)
          deleteLinkerSectionOnRow(tblLinkerSections.getSelectedRow());
      }
    });
    tblLinkerSections.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2)
          editLinkerSection(tblLinkerSections.getSelectedRow());
      }
    });
    createMenuItems();
    JPopupMenu tableHeaderPopupMenu = createTableHeaderPopupMenu();
    tblLinkerSections.getTableHeader().setComponentPopupMenu(tableHeaderPopupMenu);
    JPopupMenu tableBodyPopupMenu = createTableBodyPopupMenu();
    tblLinkerSections.setComponentPopupMenu(tableBodyPopupMenu);
    pnlContent.setComponentPopupMenu(tableBodyPopupMenu);
    menuItemHeaderAdd.setEnabled(true);
    menuItemBodyAdd.setEnabled(true);
    menuItemRemove.setEnabled(true);
    // One dialog instance serves every add and edit; each use resets its title and content first.
    editDlg = new LinkerSectionDialog((JFrame)getParent(), true, " linker section");
  }

  /**
   * Runs after every model change (init, add, update, remove) so columns follow the new content.
   */
  @Override
  public void tableChanged(TableModelEvent e) {
    tblLinkerSections.sizeColumnToFit(0, false);
    tblLinkerSections.sizeColumnToFit(1, false);
    tblLinkerSections.sizeColumnToFit(2, false);
  }

  /**
   * Header and body each get their own Add item because a Swing menu item can sit in only one
   * popup menu at a time.
   */
  protected void createMenuItems() {
    menuItemHeaderAdd = new JMenuItem("Add");
    menuItemHeaderAdd.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            addLinkerSection();
          }
        }
    );
    menuItemBodyAdd = new JMenuItem("Add");
    menuItemBodyAdd.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            addLinkerSection();
          }
        }
    );
    menuItemEdit = new JMenuItem("Edit");
    menuItemEdit.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            // popupMenuPoint was stored in table coordinates when the popup opened, so this maps
            // back to the clicked row.
            int row = tblLinkerSections.rowAtPoint(popupMenuPoint);
            editLinkerSection(row);
          }
        }
    );
    menuItemRemove = new JMenuItem("Remove");
    menuItemRemove.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            int row = tblLinkerSections.rowAtPoint(popupMenuPoint);
            deleteLinkerSectionOnRow(row);
          }
        }
    );
  }

  protected JPopupMenu createTableHeaderPopupMenu() {
    JPopupMenu   popupMenu = new JPopupMenu();
    MenuBuilder  menuBuilder = new MenuBuilder(popupMenu);
    menuBuilder.addMenuItem(menuItemHeaderAdd);
    return popupMenu;
  }

  protected JPopupMenu createTableBodyPopupMenu() {
    JPopupMenu   popupMenu = new JPopupMenu();
    MenuBuilder  menuBuilder = new MenuBuilder(popupMenu);
    menuBuilder.addMenuItem(menuItemBodyAdd);
    menuBuilder.addMenuItem(menuItemEdit);
    menuBuilder.addMenuItem(menuItemRemove);
    popupMenu.addPopupMenuListener(new PopupMenuListener() {
          @Override
          public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            // The pointer position is in screen coordinates; converting it to the table's space
            // lets rowAtPoint find the row under the cursor.
            popupMenuPoint = MouseInfo.getPointerInfo().getLocation();  // relative to screen
            SwingUtilities.convertPointFromScreen(popupMenuPoint, tblLinkerSections);
            int row = tblLinkerSections.rowAtPoint(popupMenuPoint);
            if (row >= 0) {                                             // select the row under the popup menu
              // The first call selects only cell (row, 0) and clears other selections; the second
              // extends from that anchor across the columns, so the whole row is highlighted.
              tblLinkerSections.changeSelection(row, 0, false, false);
              tblLinkerSections.changeSelection(row, tblModel.getColumnCount(), true, true);
              LinkerSection linkerSection = tblModel.getSectionAt(row);
              menuItemEdit.setEnabled(true);
              // Required sections keep Edit enabled but never offer Remove.
              menuItemRemove.setEnabled(!linkerSection.isRequired);
            } else {                                                    // outside rows means "add" new item
              menuItemEdit.setEnabled(false);
              menuItemRemove.setEnabled(false);
              // Below the rows, the stored point becomes the middle of the last row. For example,
              // with 3 rows of height 16 and margin 1: n = 2, y = 2*17 + 8 = 42, and x is half the
              // table width.
              int row_count = tblLinkerSections.getRowCount();
              int row_height = tblLinkerSections.getRowHeight();
              int row_margin = tblLinkerSections.getRowMargin();
              int n = row_count - 1;
              int x = (tblLinkerSections.getWidth() / 2);
              int y = (n * (row_height + row_margin)) + (row_height / 2);
              popupMenuPoint = new Point(x, y);
            }
          }
          @Override
          public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}

          @Override
          public void popupMenuCanceled(PopupMenuEvent e) {}
        }
    );
    return popupMenu;
  }

  /**
   * Memory connections are refreshed from the CPU before the sections are loaded, so later dialogs
   * offer the current choices.
   */
  public void update(Project project) {
    editDlg.updateMemoryConnections(project.system.cpu);
    update(project.program.linkerSections);
  }

  public void update(LinkerSections sections) {
    tblModel.init(sections);
  }

  /**
   * Passing null gives the dialog an empty section to fill in. invokeLater runs the dialog after
   * the current menu event handler has returned.
   */
  private void addLinkerSection() {
    editDlg.setTile("Add");
    editDlg.updateLinkerSection(null);
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        if (startEdit()) {
          LinkerSection newSection = editDlg.getLinkerSection();
          tblModel.add(newSection);
          // Any accepted add, edit or removal marks the memory settings as custom.
          memCard.setModeToCustom();
        }
      }
    });
  }

  /**
   * row is fixed when the edit starts and is used again when the dialog result is written back.
   */
  private void editLinkerSection(final int row) {
    editDlg.setTile("Edit");
    editDlg.updateLinkerSection(tblModel.getSectionAt(row));
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        if (startEdit()) {
          LinkerSection editedSection = editDlg.getLinkerSection();
          tblModel.update(row, editedSection);
          memCard.setModeToCustom();
        }
      }
    });
  }

  /**
   * The dialog opens at the mouse pointer. Only OK counts as accepted; CANCEL and any other action
   * reject the edit.
   */
  private boolean startEdit() {
    editDlg.setLocation(MouseInfo.getPointerInfo().getLocation());
    editDlg.setVisible(true);
    switch (editDlg.getAction()) {
      case OK:
        return true;
      case CANCEL:
        return false;
      default:
        return false;
    }
  }

  /**
   * Out-of-range rows, including -1 for no selection, and required sections are ignored. The
   * memory card changes mode only when a row is actually removed.
   */
  private void deleteLinkerSectionOnRow(final int row) {
    if (!(row < 0 || row >= tblModel.getRowCount())) {
      LinkerSection linkerSection = tblModel.getSectionAt(row);
      if (!linkerSection.isRequired) {
        tblModel.remove(row);
        memCard.setModeToCustom();
      }
    }
  }

  protected void initLayout() {
    pnlContent = new JPanel();
    pnlContent.setOpaque(false);
    // Invalid cells turn red even when selected. Foreground must be reset otherwise because the
    // renderer component is shared by all cells, so a red color would carry over to the next cell.
    tblLinkerSections = new Table() {
      @Override
      public Component prepareRenderer(TableCellRenderer renderer, int row, int col) {
        final Component c = super.prepareRenderer(renderer, row, col);
        final boolean dataIsValid = tblModel.getIsValidAt(row, col);
        if (!dataIsValid)
          c.setForeground(Color.red);
        else if (isRowSelected(row))
          c.setForeground(Color.WHITE);
        else
          c.setForeground(Color.BLACK);
        return c;
      }
    };
    // The header is laid out by hand because the table is not the scroll pane's direct view and so
    // gets no automatic column header; it stacks above the table with container gaps around both.
    final GroupLayout layout = new GroupLayout(pnlContent);
    pnlContent.setLayout(layout);
    layout.setHorizontalGroup(
        layout.createSequentialGroup()
            .addContainerGap()
            .add(layout.createParallelGroup()
                .add(tblLinkerSections.getTableHeader(), 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
                .add(tblLinkerSections, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
            )
            .addContainerGap()
    );
    // Header and table are held at preferred height, so the table does not stretch and the panel
    // background fills the space below.
    layout.setVerticalGroup(
        layout.createSequentialGroup()
            .addContainerGap()
            .add(tblLinkerSections.getTableHeader(), GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
            .add(tblLinkerSections, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
            .addContainerGap()
    );
  }

  /**
   * Delegates to the model, which picks the sections of the given type.
   */
  public LinkerSections getLinkerSections(LinkerSections.Type type) {
    return tblModel.getLinkerSections(type);
  }

  /**
   * Sets a white background and a 12-point monospaced font, which the constructor copies to the
   * table. The scroll pane fills the panel, with preferred sizes of 473 by 66.
   */
  private void initComponents() {
    scrollPane = new JScrollPane();

    setBackground(new Color(255, 255, 255));
    setFont(new Font("Monospaced", 0, 12)); // NOI18N
    scrollPane.setBackground(new Color(255, 255, 255));

    GroupLayout layout = new GroupLayout(this);
    setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(GroupLayout.LEADING)
      .add(scrollPane, GroupLayout.DEFAULT_SIZE, 473, Short.MAX_VALUE)
    );
    layout.setVerticalGroup(
      layout.createParallelGroup(GroupLayout.LEADING)
      .add(scrollPane, GroupLayout.DEFAULT_SIZE, 66, Short.MAX_VALUE)
    );
  }
}
