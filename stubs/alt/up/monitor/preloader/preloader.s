/* Source of the stand-in preloader (preloader.srec), standing in for the board's HPS preloader: it
   would set up the HPS (clocks, DDR); here it only clears r0-r1 in on-chip RAM and stops at "done",
   the address preloaders.amp gives as the breakpoint. Built with:
   arm-none-eabi-as preloader.s -o p.o && arm-none-eabi-ld -Ttext=0xFFFF0000 p.o -o p.elf &&
   arm-none-eabi-objcopy -O srec p.elf preloader.srec */
	.text
	.global _start
_start:
	mov	r0, #0
	mov	r1, #0
done:
	b	done
