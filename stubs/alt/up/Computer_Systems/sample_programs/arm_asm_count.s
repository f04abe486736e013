/* ARM assembly sample: prints a line through semihosting (SYS_WRITE0), then counts up in r2 forever. */
	.text
	.global _start
_start:
	mov	r0, #4			@ SYS_WRITE0: r1 points at a zero-terminated string
	ldr	r1, =message
	svc	0x123456
	mov	r2, #0
loop:
	add	r2, r2, #1
	b	loop
	.ltorg

	.data
message:
	.asciz	"Hello from the ARM assembly sample\n"
