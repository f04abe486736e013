/* ARM C sample: adds 1..10 and prints the result through semihosting (newlib's printf). */
#include <stdio.h>

int main(void)
{
	int sum = 0;
	for (int i = 1; i <= 10; ++i)
		sum += i;
	printf("The sum of 1..10 is %d\n", sum);
	return 0;
}
