/*
 * Test shim, not firmware and not part of the program: an LD_PRELOAD library that lets jssc
 * drive the board stand-in (stubs/board.py), whose port is a pseudo-terminal.
 *
 * A pseudo-terminal has no modem lines, so ioctl TIOCMGET / TIOCMSET fail on it, and jssc's
 * setParams (which ends with those two calls to set RTS and DTR) returns false. This library
 * answers those two requests on pseudo-terminal slaves from a remembered line state, as a
 * USB-serial adapter would, and passes every other call through to the real ioctl.
 *
 * Build: gcc -shared -fPIC -o target/libptymodem.so stubs/ptymodem.c -ldl
 * Use:   LD_PRELOAD=/path/to/libptymodem.so java ...
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <stdarg.h>
#include <sys/ioctl.h>
#include <sys/stat.h>
#include <sys/sysmacros.h>

/* line state handed back by TIOCMGET: carrier, DSR and CTS up, as on a plugged-in board */
static int lines = TIOCM_DTR | TIOCM_RTS | TIOCM_CTS | TIOCM_DSR | TIOCM_CAR;

/* Unix98 pty slaves (/dev/pts/N) use character majors 136 to 143 */
static int is_pty_slave(int fd)
{
	struct stat st;

	if (fstat(fd, &st) != 0 || !S_ISCHR(st.st_mode))
		return 0;
	return major(st.st_rdev) >= 136 && major(st.st_rdev) <= 143;
}

int ioctl(int fd, unsigned long request, ...)
{
	static int (*real_ioctl)(int, unsigned long, void *);
	va_list ap;
	void *arg;

	va_start(ap, request);
	arg = va_arg(ap, void *);
	va_end(ap);

	if ((request == TIOCMGET || request == TIOCMSET) && arg != 0 && is_pty_slave(fd)) {
		if (request == TIOCMGET)
			*(int *)arg = lines;
		else
			lines = *(int *)arg;
		return 0;
	}

	if (!real_ioctl)
		real_ioctl = (int (*)(int, unsigned long, void *))dlsym(RTLD_NEXT, "ioctl");
	return real_ioctl(fd, request, arg);
}
