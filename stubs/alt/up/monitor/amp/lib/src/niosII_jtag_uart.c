/* Stands in for the vendor's JTAG UART library source that is copied into Nios II C projects whose
   processor has a JTAG UART: newlib-style write() and read() on the UART's data register. The base
   address comes from the makefile as _JTAG_UART_BASE. */
#ifdef _JTAG_UART_BASE

#define JTAG_UART_DATA    (*(volatile unsigned int *)(_JTAG_UART_BASE))
#define JTAG_UART_CONTROL (*(volatile unsigned int *)(_JTAG_UART_BASE + 4))

int write(int fd, const void *buf, int len)
{
	const char *p = buf;
	int i;
	(void)fd;
	for (i = 0; i < len; ++i) {
		while ((JTAG_UART_CONTROL & 0xFFFF0000u) == 0)
			;	/* no space in the write FIFO */
		JTAG_UART_DATA = (unsigned char)p[i];
	}
	return len;
}

int read(int fd, void *buf, int len)
{
	char *p = buf;
	int i = 0;
	(void)fd;
	while (i < len) {
		unsigned int data = JTAG_UART_DATA;
		if (data & 0x8000u)	/* RVALID */
			p[i++] = (char)(data & 0xFF);
		else if (i > 0)
			break;
	}
	return i;
}

#endif
