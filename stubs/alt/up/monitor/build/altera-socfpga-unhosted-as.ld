/* Stands in for the vendor's linker script for ARM assembly programs (linked with ld, no C library).
   The makefile passes --defsym arm_program_mem (start of .text), arm_available_mem_size and __cs3_stack
   (initial stack pointer); other sections (e.g. .vectors) come with --section-start. */
SECTIONS
{
	. = arm_program_mem;
	.text : { *(.text .text.*) }
	.rodata : { *(.rodata .rodata.*) }
	.data : { *(.data .data.*) }
	.bss : { *(.bss .bss.*) *(COMMON) }
	ASSERT(. <= arm_program_mem + arm_available_mem_size, "program does not fit in its memory")
}
