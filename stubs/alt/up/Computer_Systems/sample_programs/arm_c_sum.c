/* ARM C sample: adds 1..10 into a global and prints the result through semihosting (newlib's printf). */
#include <stdio.h>

int sum;

int main(void)
{
	for (int i = 1; i <= 10; ++i)
		sum += i;
	printf("The sum of 1..10 is %d\n", sum);
	return 0;
}
