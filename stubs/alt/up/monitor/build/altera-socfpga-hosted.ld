/* Stands in for the vendor's linker script for ARM C programs that use the host through semihosting
   (newlib with librdimon: printf and friends reach the debugger's terminal). The makefile passes
   --defsym arm_program_mem, arm_available_mem_size and __cs3_stack (initial stack pointer). */
ENTRY(_start)
GROUP(-lc -lrdimon -lgcc)
/* newlib's crt0 calls software_init_hook: open the semihosting stdin, stdout and stderr there */
EXTERN(initialise_monitor_handles)
PROVIDE(software_init_hook = initialise_monitor_handles);
SECTIONS
{
	. = arm_program_mem;
	.text : { *(.text .text.*) *(.init) *(.fini) }
	.rodata : { *(.rodata .rodata.*) }
	.ARM.exidx : { *(.ARM.exidx*) }
	.init_array : { PROVIDE(__init_array_start = .); KEEP(*(SORT(.init_array.*))) KEEP(*(.init_array)) PROVIDE(__init_array_end = .); }
	.fini_array : { PROVIDE(__fini_array_start = .); KEEP(*(.fini_array)) PROVIDE(__fini_array_end = .); }
	.data : { *(.data .data.*) }
	.bss : { __bss_start__ = .; *(.bss .bss.*) *(COMMON) . = ALIGN(4); __bss_end__ = .; }
	end = .;
	PROVIDE(__stack = __cs3_stack);
	ASSERT(. <= arm_program_mem + arm_available_mem_size, "program does not fit in its memory")
}
