/* Stands in for the vendor's linker script for Nios II C programs. The makefile passes --defsym
   nasys_program_mem (start of .text), nasys_data_mem (start of .data) and nasys_stack_top; .reset and
   .exceptions come with --section-start. (No Nios II compiler or linker exists here to use it.) */
ENTRY(_start)
SECTIONS
{
	. = nasys_program_mem;
	.text : { *(.text .text.*) *(.init) *(.fini) }
	.rodata : { *(.rodata .rodata.*) }
	.init_array : { PROVIDE(__init_array_start = .); KEEP(*(.init_array*)) PROVIDE(__init_array_end = .); }
	.data MAX(., nasys_data_mem) : { *(.data .data.*) }
	_gp = ALIGN(4) + 0x8000;
	.sdata : { *(.sdata .sdata.*) }
	.sbss : { *(.sbss .sbss.*) }
	.bss : { __bss_start = .; *(.bss .bss.*) *(COMMON) __bss_end = .; }
	end = .;
	PROVIDE(__alt_stack_pointer = nasys_stack_top);
}
