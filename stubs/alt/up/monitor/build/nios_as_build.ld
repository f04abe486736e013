/* Stands in for the vendor's linker script for Nios II assembly programs. The makefile passes
   --defsym nasys_program_mem (start of .text), nasys_data_mem (start of .data) and nasys_stack_top;
   .reset and .exceptions come with --section-start. (No Nios II linker exists here to use it.) */
SECTIONS
{
	. = nasys_program_mem;
	.text : { *(.text .text.*) }
	.rodata : { *(.rodata .rodata.*) }
	.data MAX(., nasys_data_mem) : { *(.data .data.*) }
	.bss : { *(.bss .bss.*) *(COMMON) }
	PROVIDE(__alt_stack_pointer = nasys_stack_top);
}
